/*
 * Loads the activities and their occurrences, then precomputes three periods of bars for each
 * page: 7 days, 31 days, and 12 months ending with the current one. It also keeps each period's
 * largest value, and the pages read both by position and tab. initialize or updateTimeLogTasks
 * must run first. load fills tasks and occurrences, build turns them into periods and maxValues,
 * and only then are the set* events, dataSource and the page count published. Saving an occurrence
 * rebuilds every period, so the bars follow the new value.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.models.TrackingHistoryPeriodValueModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.decimal
import com.dorsafen.goalswizard.wizard.getTimeSpentTimeLogShort
import com.dorsafen.goalswizard.wizard.occurrencesOfRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking

/**
 * The tracking history: a page (by position) per tracked activity, the one opened (a daily
 * routine: its sub-routines too) or, from the time log, every scheduled recurring activity. A page
 * shows the activity's value per day of the last week and month and per month of the last year,
 * with each period's total: the day's result for a habit with a numerical target, else the time
 * spent (seconds). The set* events tell the pages to read again.
 */
class TrackingHistoryViewModel : ViewModel() {

    /**
     * 0 means no activity was opened, and load then takes every scheduled recurring activity
     * instead.
     */
    private var taskObjectId: Long = 0
    private var fromTimeLog = false
    private var tasks: List<Task> = emptyList()
    /**
     * Keyed by the task's objectId; occurrencesOf looks a page's occurrences up here.
     */
    private var occurrences: Map<Long, List<TaskOccurrence>> = emptyMap()
    /**
     * Per page, the Week, Month and Year models, in that order.
     */
    private var periods: List<List<Pair<TrackingHistoryType, TrackingHistoryModel>>> = emptyList()
    /**
     * Per page, the largest week, month and year value in the same order; getMaxValueString
     * indexes it by tab.
     */
    private var maxValues: List<List<Double>> = emptyList()

    val setTrackingHistoryPager = MutableLiveData<Int?>()
    val openTimekeeperPage = MutableLiveData<TaskOccurrence?>()
    val updateTaskOccurrenceFromTrackHistory = MutableLiveData<TaskOccurrence?>()
    val setNameTrackingHistory = MutableLiveData<Boolean?>()
    val updateTimeLogTrackingHistory = MutableLiveData<Pair<Int, TaskOccurrence?>?>()
    val setTodayDate = MutableLiveData<String?>()
    val setTarget = MutableLiveData<Boolean?>()
    val setMaxValue = MutableLiveData<Boolean?>()
    val setPercentHistoryItem = MutableLiveData<Boolean?>()
    val setValueToday = MutableLiveData<Boolean?>()
    /**
     * Pairs of a page position and that page's three period models.
     */
    val dataSource = MutableLiveData<List<Pair<Int, List<Pair<TrackingHistoryType, TrackingHistoryModel>>>>?>()

    fun initialize(taskObjectId: Long, fromTimeLog: Boolean) {
        this.taskObjectId = taskObjectId
        this.fromTimeLog = fromTimeLog
        load()
    }

    /** Back from the timekeeper: the times spent may have changed. */
    fun updateTimeLogTasks() = load()

    /**
     * Blocks the calling thread until the tasks load. The order of tasks fixes the page positions
     * used by every other method.
     */
    private fun load() = runBlocking {
        val all = Task.get().await()
        all.forEach { it.activitySubRoutines = all }
        // The opened activity comes first and its sub-routines follow, so page 0 is the activity
        // itself.
        tasks = if (taskObjectId != 0L) {
            val task = all.firstOrNull { it.objectId == taskObjectId }
            if (task == null) emptyList() else listOf(task) + task.subRoutines
        } else {
            all.filter { it.isRecurring && it.isScheduled && !it.isTemplate && !it.isDailyRoutine }
        }
        occurrences = occurrencesOfRecurringActivities(tasks)
        build()
        // Published last, after build has filled periods and maxValues, so pages created for this
        // count find their data.
        setTrackingHistoryPager.value = tasks.size
    }

    private fun build() {
        val today = Date().removeTime()
        val built = tasks.indices.map { position ->
            val week = (6 downTo 0).map { today.addDays(-it) }
            val month = (30 downTo 0).map { today.addDays(-it) }
            val weekValues = week.map { day -> dayValue(position, day) }
            val monthValues = month.map { day -> dayValue(position, day) }
            // This is the first day of the current month, and with the 11 months before it there
            // are 12 month starts, oldest first. For example, on 15 March the year runs from 1
            // April of the year before to the end of March.
            val firstOfMonth = Calendar.getInstance().apply { time = today; set(Calendar.DAY_OF_MONTH, 1) }.time
            val months = (11 downTo 0).map { firstOfMonth.addMonths(-it) }
            val yearValues = months.map { start ->
                val end = start.addMonths(1)
                // Half-open range: a date on or after the month's start and before the next
                // month's start counts in exactly one month.
                occurrencesOf(position).filter { o -> o.date?.let { !it.before(start) && it.before(end) } == true }
                    .sumOf { value(position, it) }
            }
            val yearStart = months.first()
            // The position in the Triple is not read. periods and maxValues rely on map keeping
            // the order of tasks.
            Triple(
                listOf(
                    Pair(TrackingHistoryType.Week, model(position, week, weekValues, today.addDays(-6)) { v, max -> TrackingHistoryPeriodValueModel(v / max, 0.0, 0.0, this) }),
                    Pair(TrackingHistoryType.Month, model(position, month, monthValues, today.addDays(-30)) { v, max -> TrackingHistoryPeriodValueModel(0.0, v / max, 0.0, this) }),
                    Pair(TrackingHistoryType.Year, model(position, months, yearValues, yearStart) { v, max -> TrackingHistoryPeriodValueModel(0.0, 0.0, v / max, this) })
                ),
                listOf(weekValues.maxOrNull() ?: 0.0, monthValues.maxOrNull() ?: 0.0, yearValues.maxOrNull() ?: 0.0),
                position
            )
        }
        // Each period model fills only its own value field and leaves the other two at 0.0; the
        // bar adapter picks the field by period type.
        periods = built.map { it.first }
        maxValues = built.map { it.second }
        setNameTrackingHistory.value = true
        setTodayDate.value = today.toStringFormat("MMM dd")
        setTarget.value = true
        setMaxValue.value = true
        setPercentHistoryItem.value = true
        setValueToday.value = true
        dataSource.value = periods.mapIndexed { position, list -> Pair(position, list) }
    }

    /** Bars (each value over the period's largest), the period's total and its completed share. */
    private fun model(
        position: Int, dates: List<Date>, values: List<Double>, from: Date,
        item: Date.(Double, Double) -> TrackingHistoryPeriodValueModel
    ): TrackingHistoryModel {
        // A period with no positive value divides by 1, so every bar is 0 rather than NaN. For
        // example, values 2, 0, 4 give bars 0.5, 0, 1.
        val max = values.maxOrNull()?.takeIf { it > 0 } ?: 1.0
        // Unlike the bars, this counts every occurrence from the period's start onward with no end
        // date, leaving out skipped and rescheduled ones.
        val inPeriod = occurrencesOf(position).filter { o ->
            o.date?.let { !it.before(from) } == true && o.status != "Skipped" && o.status != "Rescheduled"
        }
        val completed = inPeriod.count { it.isCompleted }
        // Integer division rounds down, so 2 completed of 3 gives 66%. No occurrences gives 0%.
        val percent = if (inPeriod.isNotEmpty()) completed * 100 / inPeriod.size else 0
        return TrackingHistoryModel(
            dates.mapIndexed { index, date -> date.item(values[index], max) },
            valueText(position, values.sum()),
            "$percent%"
        )
    }

    /**
     * A position outside tasks, or a task with no occurrences, gives an empty list.
     */
    private fun occurrencesOf(position: Int): List<TaskOccurrence> =
        tasks.getOrNull(position)?.let { occurrences[it.objectId] } ?: emptyList()

    /**
     * Adds up every occurrence whose date, without its time, equals the given day.
     */
    private fun dayValue(position: Int, day: Date): Double =
        occurrencesOf(position).filter { it.date?.removeTime() == day }.sumOf { value(position, it) }

    /** What an occurrence counts: its result for a numerical target, else its time spent. */
    private fun value(position: Int, occurrence: TaskOccurrence): Double =
        if (hasNumericalTarget(position)) occurrence.dailyResult ?: 0.0 else getTimeSpent(occurrence)

    private fun valueText(position: Int, value: Double): String =
        if (hasNumericalTarget(position)) decimal(value) else getTimeSpentTimeLogShort(value)

    fun getNumericalTarget(position: Int): Double = tasks.getOrNull(position)?.numericalTarget ?: 0.0

    fun hasNumericalTarget(position: Int): Boolean = getNumericalTarget(position) > 0.0

    fun getTrackingHistoryName(position: Int): String = tasks.getOrNull(position)?.name ?: ""

    /** The numerical target as a number, or the planned duration as a time ("1h 30m"), or empty. */
    fun getTargetTrackingHistory(position: Int): String {
        val task = tasks.getOrNull(position) ?: return ""
        return when {
            // Double.toString, so a target of 8 shows as "8.0".
            hasNumericalTarget(position) -> getNumericalTarget(position).toString()
            // The duration is multiplied by 60 to give seconds, so it is held in minutes: 90
            // becomes 5400 seconds.
            task.duration > 0 -> getTimeSpentTimeLogShort(task.duration * 60.0)
            else -> ""
        }
    }

    /** The largest value of the period on the tab ([TrackingHistoryPagerFragment.LAST_WEEK] ...). */
    fun getMaxValueString(position: Int, tab: Int): String {
        // Empty before build has run, or for a tab beyond the three periods.
        val max = maxValues.getOrNull(position)?.getOrNull(tab) ?: return ""
        return valueText(position, max)
    }

    /** Today's result over the target, at most 1. */
    fun getPercentHistoryItem(position: Int): Float {
        val target = getNumericalTarget(position)
        if (target <= 0.0) return 0f
        // For example, a result of 6 against a target of 8 gives 0.75, and 10 against 8 is capped
        // at 1.
        return (getTodayOccurrenceDailyResult(position) / target).toFloat().coerceIn(0f, 1f)
    }

    fun getSelectedTrackingHistoryOccurrence(position: Int): TaskOccurrence? {
        val today = Date().removeTime()
        // Only the first occurrence dated today is used, even if several fall on today.
        return occurrencesOf(position).firstOrNull { it.date?.removeTime() == today }
    }

    fun getTodayOccurrenceDailyResult(position: Int): Double =
        getSelectedTrackingHistoryOccurrence(position)?.dailyResult ?: 0.0

    /**
     * Today's value typed in the dialog: reaching the target completes the occurrence, falling
     * below it takes a completed one back to "Not Started".
     */
    fun saveTaskOccurrence(position: Int, newValue: Double) {
        // Nothing is saved when no occurrence is dated today.
        val occurrence = getSelectedTrackingHistoryOccurrence(position) ?: return
        occurrence.result = newValue.toString()
        occurrence.dailyResult = newValue
        val target = getNumericalTarget(position)
        if (target > 0 && newValue >= target) {
            occurrence.status = "Completed"
        } else if (occurrence.status == "Completed") {
            occurrence.status = "Not Started"
        }
        // Saves the occurrence and rebuilds every period, then tells observers which occurrence
        // changed.
        saveTaskOccurrence(occurrence)
        updateTaskOccurrenceFromTrackHistory.value = occurrence
    }

    fun saveTaskOccurrence(occurrence: TaskOccurrence?) {
        occurrence ?: return
        // Waits for the save to finish before rebuilding.
        runBlocking { occurrence.save().await() }
        build()
    }

    fun saveTask(task: Task?) {
        // Unlike saveTaskOccurrence, this neither waits for the save nor rebuilds.
        task?.save()
    }

    /** Seconds spent, stored as the occurrence's result. */
    fun getTimeSpent(occurrence: TaskOccurrence?): Double = occurrence?.result?.toDoubleOrNull() ?: 0.0

    fun getDuration(position: Int): Int = tasks.getOrNull(position)?.duration ?: 0

    fun openTimekeeperPage(position: Int) {
        // Null when nothing is dated today, and observers receive that null.
        openTimekeeperPage.value = getSelectedTrackingHistoryOccurrence(position)
    }

    fun cleanData() {
        // fromTimeLog is left as it is; the next initialize sets it.
        taskObjectId = 0
        tasks = emptyList()
        occurrences = emptyMap()
        periods = emptyList()
        maxValues = emptyList()
    }

    fun cleanLiveData() {
        // Clears the events so a page that observes later does not act on an old value;
        // openTimekeeperPage and updateTaskOccurrenceFromTrackHistory are not reset here.
        setTrackingHistoryPager.value = null
        setNameTrackingHistory.value = null
        updateTimeLogTrackingHistory.value = null
        setTodayDate.value = null
        setTarget.value = null
        setMaxValue.value = null
        setPercentHistoryItem.value = null
        setValueToday.value = null
        dataSource.value = null
    }
}
