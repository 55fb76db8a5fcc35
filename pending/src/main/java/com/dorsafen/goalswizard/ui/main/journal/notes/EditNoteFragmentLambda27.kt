/*
 * Passes each string to the fragment's onStringChanged27 and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda27(private val fragment: EditNoteFragment): (String) -> Any? {
    override fun invoke(p1: String) = fragment.onStringChanged27(p1)
}
