package com.dorsafen.goalswizard.services

import com.dorsafen.goalswizard.wizard.database.models.SubTasks

/**
 * Told by the sub-task list when a drag ends, with the list in its new order.
 */
interface OnChangedSubTasksListener {
    fun setOnChangedSubTaskListener(subTaskList: List<SubTasks>)
}
