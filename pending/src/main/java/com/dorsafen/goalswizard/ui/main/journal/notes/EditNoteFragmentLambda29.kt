/*
 * Hands the chosen NoteType to the fragment's onNoteTypeSelected and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.journal.notes

import com.dorsafen.goalswizard.wizard.database.models.NoteType

class EditNoteFragmentLambda29(private val fragment: EditNoteFragment): (NoteType) -> Any? {
    override fun invoke(p1: NoteType) = fragment.onNoteTypeSelected(p1)
}
