package com.dorsafen.goalswizard.services

import com.dorsafen.goalswizard.wizard.database.models.MoreItem
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * Clicks in the lists: a sub task's check (its state changes) and row (the task's sub tasks
 * open), and an item of the More menu. A screen overrides those its lists have.
 */
interface OnItemClickListener {
    fun changeSubTaskStateListener(subTasks: SubTasks) {}

    fun setOnSubTaskItemClickListener(task: Task?) {}

    fun setOnMenuItemClickListener(moreItem: MoreItem) {}
}
