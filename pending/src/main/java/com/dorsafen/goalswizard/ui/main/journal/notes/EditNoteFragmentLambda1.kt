/*
 * Relays each focus gain or loss of the view it is set on to the fragment's onFocusChange.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import android.view.View

class EditNoteFragmentLambda1(private val fragment: EditNoteFragment): View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        fragment.onFocusChange(view, hasFocus)
    }
}
