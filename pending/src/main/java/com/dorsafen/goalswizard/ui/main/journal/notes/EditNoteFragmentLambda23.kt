/*
 * Passes a dialog click and its button index to onDialogClick23, even when the dialog is null.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.DialogInterface

class EditNoteFragmentLambda23(private val fragment: EditNoteFragment): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        fragment.onDialogClick23(di, i)
    }
}
