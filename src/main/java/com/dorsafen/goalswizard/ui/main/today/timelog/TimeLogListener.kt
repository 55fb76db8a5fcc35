package com.dorsafen.goalswizard.ui.main.today.timelog

import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * Told by the time log rows: a row's timer or stopwatch is to open, a task's planned duration
 * changed, or the time spent changed on a task (taskOccurrence null) or on an occurrence (task
 * null).
 */
interface TimeLogListener {
    fun openTimeKeeper(obj: Any)

    fun setDuration(task: Task?)

    fun setTimeSpent(task: Task?, taskOccurrence: TaskOccurrence?)
}
