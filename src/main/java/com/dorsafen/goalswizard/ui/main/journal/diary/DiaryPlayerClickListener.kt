package com.dorsafen.goalswizard.ui.main.journal.diary

import com.dorsafen.goalswizard.ui.main.voicerecord.player.PlayerClickListener
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Diary

/** The voice records of a row of DiaryAdapter: a deleted record leaves the diary's list and the row is redrawn. */
internal class DiaryPlayerClickListener(
    private val diary: Diary,
    private val adapter: DiaryAdapter
) : PlayerClickListener {

    override fun deleteItem(file: File) {
        diary.audioList.remove(file)
        adapter.notifyDataSetChanged()
    }
}
