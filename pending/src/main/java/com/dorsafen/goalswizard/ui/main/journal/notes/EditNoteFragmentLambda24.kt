/*
 * Passes a list of any element type to onListLoaded24 and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

class EditNoteFragmentLambda24(private val fragment: EditNoteFragment): (List<*>) -> Any? {
    override fun invoke(p1: List<*>) = fragment.onListLoaded24(p1)
}
