package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.time

import android.app.Application
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.RecurringPeriodViewModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * The time tab: the time spent (seconds, logged by the timekeeper or the time log as the
 * occurrence's result) per day or month, for tasks that have no numerical target.
 */
class RecurringTimeViewModel(app: Application) : RecurringPeriodViewModel(app) {
    override fun shows(task: Task): Boolean = (task.numericalTarget ?: 0.0) <= 0.0

    override fun value(occurrence: TaskOccurrence): Double = occurrence.dailyResult ?: 0.0
}
