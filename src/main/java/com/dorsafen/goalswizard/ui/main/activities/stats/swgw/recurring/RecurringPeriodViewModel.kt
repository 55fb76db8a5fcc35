/*
 * The tasks come from Task.live and the occurrences from TaskOccurrence.live, both merged into
 * dataSource. Any change to a task or occurrence, a filter, the period or the day rebuilds every
 * row. A build keeps the recurring scheduled tasks that are not sub-routines, filters them, and
 * sums [value] per slot in a coroutine. It then publishes the period type with the rows.
 * initialize must be called first; until Task.live has delivered, builds do nothing.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryType
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.occurrencesOfRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date

/**
 * A recurring stats tab that draws, per recurring task (habits or routines; both in Success
 * Wizard), one bar per day of the last week or month or per month of the last year: a row is the
 * task's latest occurrence, the bars (label, value / the row's largest value) oldest first, and
 * that largest value. [value] gives what a bar counts of an occurrence.
 */
abstract class RecurringPeriodViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Each row is (latest occurrence, bars as (label, fraction of the row's largest bar), that
     * largest sum).
     */
    val dataSource = MediatorLiveData<Pair<TrackingHistoryType, MutableList<Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>>>>()

    /**
     * This guards addSource: adding the same LiveData again with a new observer makes
     * MediatorLiveData throw.
     */
    private var initialized = false
    private var isHabit = false
    private var onHoldInclude = false
    private var completedInclude = false
    private var typePosition = LastPeriod.LAST_WEEK.ordinal
    /**
     * This stays null until Task.live delivers, and buildDataSet returns early while it is null.
     */
    private var recurrings: List<Task>? = null
    private var builtDay: Date? = null
    /**
     * These are the latest occurrences of the last finished build, kept for
     * saveAllNewTaskOccurrence.
     */
    private var rows: List<TaskOccurrence> = emptyList()

    /** What one occurrence adds to its bar. */
    protected abstract fun value(occurrence: TaskOccurrence): Double

    /** Whether the task has a row on this tab. */
    protected open fun shows(task: Task): Boolean = true

    fun initialize(isHabit: Boolean) {
        this.isHabit = isHabit
        if (initialized) {
            // A later call only filters again for the new isHabit; if Task.live has no value yet,
            // the old list stays.
            Task.live.value?.let { list -> recurrings = list.filter { it.isScheduled && !it.isSubRoutine && isShownType(it) } }
            buildDataSet()
            return
        }
        initialized = true
        dataSource.addSource(Task.live) { list ->
            list?.forEach { it.activitySubRoutines = list }
            recurrings = list?.filter { it.isScheduled && !it.isSubRoutine && isShownType(it) }
            buildDataSet()
        }
        dataSource.addSource(TaskOccurrence.live) { buildDataSet() }
    }

    private fun isShownType(task: Task): Boolean =
        if (ApplicationUtil.isSuccessWizard) {
            task.activityType == ActivityType.Habit || task.activityType == ActivityType.Routine
        } else {
            task.activityType == if (isHabit) ActivityType.Habit else ActivityType.Routine
        }

    fun setOnHoldInclude(value: Boolean) {
        // All three setters rebuild only when the value really changes.
        if (onHoldInclude != value) {
            onHoldInclude = value
            buildDataSet()
        }
    }

    fun setCompletedInclude(value: Boolean) {
        if (completedInclude != value) {
            completedInclude = value
            buildDataSet()
        }
    }

    /** [position]: a LastPeriod ordinal. */
    fun setTub(position: Int) {
        if (typePosition != position) {
            typePosition = position
            buildDataSet()
        }
    }

    /** Rebuilds when the day has changed since the last build. */
    fun checkUpdateDate() {
        // builtDay is set only when a build finishes, so a build still running when this is called
        // runs again.
        if (builtDay != Date().removeTime()) {
            buildDataSet()
        }
    }

    /** Stores the rows' occurrences that exist only here yet, so other screens find them. */
    fun saveAllNewTaskOccurrence() {
        // An objectId of 0 marks an occurrence that is not stored yet, such as the placeholder a
        // row gets when its task has no occurrence.
        rows.filter { it.objectId == 0L }.forEach { it.save() }
    }

    private fun buildDataSet() {
        val tasks = recurrings?.filter {
            shows(it) && (onHoldInclude || !it.isOnHold) && (completedInclude || !it.isCompleted)
        } ?: return
        // An unknown position falls back to Week.
        val type = when (typePosition) {
            LastPeriod.LAST_MONTH.ordinal -> TrackingHistoryType.Month
            LastPeriod.LAST_YEAR.ordinal -> TrackingHistoryType.Year
            else -> TrackingHistoryType.Week
        }
        viewModelScope.launch {
            val today = Date().removeTime()
            val occurrences = occurrencesOfRecurringActivities(tasks)
            val result = mutableListOf<Triple<TaskOccurrence, MutableList<Pair<String, Double>>, Double>>()
            tasks.forEach { task ->
                val ids = if (task.isDailyRoutine) task.subRoutines.map { it.objectId } else listOf(task.objectId)
                val list = ids.flatMap { occurrences[it] ?: emptyList() }
                val latest = (occurrences[task.objectId] ?: emptyList()).lastOrNull()
                    ?: TaskOccurrence(task.objectId, task = task, date = today)
                val bars = bars(type, today, list)
                val max = bars.maxOfOrNull { it.second } ?: 0.0
                // Example: sums 2, 0 and 4 give a max of 4 and fractions 0.5, 0 and 1. When every
                // sum is 0, every fraction is 0 and the max is 0.0.
                val fractions = bars.map { Pair(it.first, if (max > 0) it.second / max else 0.0) }.toMutableList()
                result.add(Triple(latest, fractions, max))
            }
            rows = result.map { it.first }
            builtDay = today
            dataSource.value = Pair(type, result)
        }
    }

    /** (label, summed value) per slot, oldest first: 7 or 31 days, or 13 months. */
    private fun bars(type: TrackingHistoryType, today: Date, occurrences: List<TaskOccurrence>): List<Pair<String, Double>> {
        val calendar = Calendar.getInstance()
        return if (type == TrackingHistoryType.Year) {
            (12 downTo 0).map { back ->
                calendar.time = today
                // Moving to the 1st before going back by months makes each step land in the
                // intended month. From 31 March, going back one month gives 1 February, not a
                // clamped or skipped month.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                // back runs from 12 to 0, so there are 13 months, the current one last, including
                // the same month a year ago.
                calendar.add(Calendar.MONTH, -back)
                val month = calendar.get(Calendar.MONTH)
                val year = calendar.get(Calendar.YEAR)
                val label = calendar.time.toStringFormat("MMM")
                // The same calendar is reused for the occurrence dates; month and year were read
                // out before that.
                val sum = occurrences.filter { o ->
                    val date = o.date ?: return@filter false
                    calendar.time = date
                    calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.YEAR) == year
                }.sumOf { value(it) }
                Pair(label, sum)
            }
        } else {
            // Month always means the last 31 days, whatever the length of the month.
            val days = if (type == TrackingHistoryType.Month) 31 else 7
            (days - 1 downTo 0).map { back ->
                calendar.time = today
                // Week gives today minus 6 up to today, oldest first, labelled by weekday; Month
                // is labelled by day of the month.
                calendar.add(Calendar.DAY_OF_MONTH, -back)
                val day = calendar.time
                val label = if (type == TrackingHistoryType.Week) day.toStringFormat("EEE") else day.toStringFormat("d")
                Pair(label, occurrences.filter { it.date?.removeTime() == day }.sumOf { value(it) })
            }
        }
    }
}
