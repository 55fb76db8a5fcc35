package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.ui.main.activities.ActivityStatePagePosition
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo.ToDoStatsViewModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.occurrencesOfRecurringActivities
import kotlinx.coroutines.runBlocking

/**
 * The to-do stats of SW and GW: on each change of the tasks it publishes the three pages in turn,
 * each as (ActivityStatePagePosition ordinal, rows), counted as the PW to-do stats count them.
 */
class ToDoStatsViewModelSWGW(app: Application) : AndroidViewModel(app) {

    /**
     * Only its calculate methods are used here; none of its own state is observed.
     */
    private val periods = ToDoStatsViewModel(app)
    val dataSetLiveData = MediatorLiveData<Pair<Int, List<ActivityViewStateModel>>>()

    fun addTaskSource(taskSource: LiveData<List<Task>>) {
        // Removing first lets the same source be added again: MediatorLiveData throws if a source
        // is already added with a different observer, and each call here makes a new lambda.
        dataSetLiveData.removeSource(taskSource)
        dataSetLiveData.addSource(taskSource) { tasks ->
            val notShowTemplates = Task.filterNotShowTemplate(tasks)
            val toDoS = notShowTemplates.filter { !it.isRecurring }
            // The observer runs on the main thread, which runBlocking holds until the occurrences
            // are computed; values.flatten() merges the per-task lists into one.
            val occurrences = runBlocking {
                occurrencesOfRecurringActivities(notShowTemplates.filter { it.isRecurring })
            }.values.flatten()
            // setValue dispatches at once to active observers, so they see all three pairs in
            // turn; an observer inactive now later gets only the last one, the year page.
            dataSetLiveData.value = Pair(ActivityStatePagePosition.Week.ordinal, periods.calculateWeeklyStats(toDoS, occurrences))
            dataSetLiveData.value = Pair(ActivityStatePagePosition.Month.ordinal, periods.calculateMonthlyStats(toDoS, occurrences))
            dataSetLiveData.value = Pair(ActivityStatePagePosition.Year.ordinal, periods.calculateYearlyStats(toDoS, occurrences))
        }
    }
}
