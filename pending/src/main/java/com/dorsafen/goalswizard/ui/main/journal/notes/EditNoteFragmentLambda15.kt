/*
 * Click listener that hands the clicked view to the fragment's onButtonClick15.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.View

class EditNoteFragmentLambda15(private val fragment: EditNoteFragment): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onButtonClick15(view)
    }
}
