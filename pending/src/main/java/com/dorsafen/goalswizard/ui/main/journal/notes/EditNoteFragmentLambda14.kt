/*
 * Click listener that hands the clicked view to the fragment's onButtonClick14.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.View

class EditNoteFragmentLambda14(private val fragment: EditNoteFragment): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onButtonClick14(view)
    }
}
