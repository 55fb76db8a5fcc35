package com.dorsafen.goalswizard.ui.main.journal.notes

import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Note

/** The voice records of a row of NotesAdapter: a deleted record leaves the note's list and the row is redrawn. */
internal class NotesPlayerClickListener(
    private val note: Note,
    private val adapter: NotesAdapter
) : PlayerClickListener {

    override fun deleteItem(file: File) {
        note.audioList.remove(file)
        adapter.notifyDataSetChanged()
    }
}
