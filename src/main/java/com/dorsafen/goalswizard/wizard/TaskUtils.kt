package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task

/** The task's duration as Task.getDuration writes it; "" without one. */
fun getDuration(task: Task): String = task.getDuration()

/** The swipe menu of a to-do: the other priorities to set, and delete. */
fun getMenuByTaskPriority(task: Task): Int = when (task.priorityLevel) {
    PriorityType.High -> R.menu.swipe_menu_task_priority_high
    PriorityType.Highest -> R.menu.swipe_menu_task_priority_highest
    else -> R.menu.swipe_menu_task_priority_normal
}

/** The swipe menu of a recurring activity's occurrence: the other priorities to set, and skip. */
fun getMenuByTaskOccurrencePriority(task: Task): Int = when (task.priorityLevel) {
    PriorityType.High -> R.menu.swipe_menu_task_occurrence_priority_high
    PriorityType.Highest -> R.menu.swipe_menu_task_occurrence_priority_highest
    else -> R.menu.swipe_menu_task_occurrence_priority_normal
}
