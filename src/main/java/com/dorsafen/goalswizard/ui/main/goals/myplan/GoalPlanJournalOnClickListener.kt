package com.dorsafen.goalswizard.ui.main.goals.myplan

/** What a note or diary row of the plan asks of the plan screen, by the entry's objectId. */
interface GoalPlanJournalOnClickListener {
    fun onEditClick(selectedId: Long)

    fun onDeleteClick(selectedId: Long)

    fun onSocialShareClick(selectedId: Long, position: Int)
}
