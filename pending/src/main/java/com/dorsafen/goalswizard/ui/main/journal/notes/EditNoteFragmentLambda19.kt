/*
 * Passes each string to the fragment's onStringChanged19 and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda19(private val fragment: EditNoteFragment): (String) -> Any? {
    override fun invoke(p1: String) = fragment.onStringChanged19(p1)
}
