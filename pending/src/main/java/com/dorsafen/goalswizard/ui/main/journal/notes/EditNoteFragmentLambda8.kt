/*
 * Click listener that hands the clicked view to the fragment's onButtonClick8.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.View

class EditNoteFragmentLambda8(private val fragment: EditNoteFragment): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onButtonClick8(view)
    }
}
