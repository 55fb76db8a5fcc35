/*
 * Passes a dialog click to the fragment's onDialogClick, along with the Bundle fixed at
 * construction, which may be null.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.DialogInterface
import android.os.Bundle

class EditNoteFragmentLambda0(private val fragment: EditNoteFragment, private val bundle: Bundle?): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        fragment.onDialogClick(bundle, di, i)
    }
}
