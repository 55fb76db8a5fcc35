package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.results

import android.app.Application
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.RecurringPeriodViewModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/** The results tab: tasks with a numerical target, the results logged per day or month. */
class RecurringResultsViewModel(app: Application) : RecurringPeriodViewModel(app) {
    override fun shows(task: Task): Boolean = (task.numericalTarget ?: 0.0) > 0.0

    override fun value(occurrence: TaskOccurrence): Double = occurrence.dailyResult ?: 0.0
}
