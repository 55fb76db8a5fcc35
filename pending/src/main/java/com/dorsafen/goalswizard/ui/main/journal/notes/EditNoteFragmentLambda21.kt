/*
 * Holds no fragment, so dialog clicks, possibly with a null dialog, go to
 * EditNoteFragment.onStaticDialogClick.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.content.DialogInterface

class EditNoteFragmentLambda21: DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        EditNoteFragment.onStaticDialogClick(di, i)
    }
}
