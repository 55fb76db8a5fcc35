/*
 * Click listener that hands the clicked view to the fragment's onButtonClick7.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.View

class EditNoteFragmentLambda7(private val fragment: EditNoteFragment): View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onButtonClick7(view)
    }
}
