package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * Taps in a task row: the target part (track the habit, for the occurrence when there is one) and
 * the start button (the timekeeper, for a Task or a TaskOccurrence).
 */
interface TargetStartActivityClickListener {
    fun targetClickListener(task: Task, taskOccurrence: TaskOccurrence?)

    fun startActivityClickListener(any: Any)
}
