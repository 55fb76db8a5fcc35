/*
 * Passes a Note, or null, to the fragment's onNoteLoaded and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import com.dorsafen.goalswizard.wizard.database.models.Note

class EditNoteFragmentLambda20(private val fragment: EditNoteFragment): (Note?) -> Any? {
    override fun invoke(p1: Note?) = fragment.onNoteLoaded(p1)
}
