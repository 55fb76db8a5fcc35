/*
 * Passes an Int to the fragment's onIntegerChanged6 and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda6(private val fragment: EditNoteFragment): (Int) -> Any? {
    override fun invoke(p1: Int) = fragment.onIntegerChanged6(p1)
}
