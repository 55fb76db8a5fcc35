/*
 * Passes a dialog button click, with the dialog and button index unchanged, to the fragment's
 * onDoneSecondClick.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.DialogInterface

class EditNoteFragmentDoneLambda1(val fragment: EditNoteFragment): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        fragment.onDoneSecondClick(di, i)
    }
}
