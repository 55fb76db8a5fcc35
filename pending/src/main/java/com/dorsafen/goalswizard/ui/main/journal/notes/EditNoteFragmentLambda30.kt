/*
 * Passes an Int to the fragment's onIntegerSelected and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda30(private val fragment: EditNoteFragment): (Int) -> Any? {
    override fun invoke(p1: Int) = fragment.onIntegerSelected(p1)
}
