/*
 * Passes a Float to the fragment's onFloatValue and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda18(private val fragment: EditNoteFragment): (Float) -> Any? {
    override fun invoke(p1: Float) = fragment.onFloatValue(p1)
}
