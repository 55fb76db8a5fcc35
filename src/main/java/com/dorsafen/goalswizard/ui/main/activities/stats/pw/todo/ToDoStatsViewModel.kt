/*
 * Builds the rows of the to-do stats screen, each row showing completed versus all items for one
 * day or month. Two LiveData sources feed one MediatorLiveData. The menu selection sets the period
 * type, and the task list is split into one-off and recurring tasks. Every update reruns
 * buildDataSet, which waits until both sources have emitted, expands recurring tasks into
 * occurrences and hands everything to the weekly, monthly or yearly calculator. Each calculator
 * tallies counts per period and turns each tally into a view model with a title, a two-font label
 * and a percentage, published on dataSetLiveData.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo

import android.app.Application
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.CompletedVSAllObject
import com.dorsafen.goalswizard.wizard.YearlyStatsObject
import com.dorsafen.goalswizard.wizard.calculateYearlyStatsWithActivities
import com.dorsafen.goalswizard.wizard.calculateYearlyStatsWithOccurrences
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.occurrencesOfRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import kotlinx.coroutines.runBlocking

class ToDoStatsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Both fonts are loaded once when the view model is built, and the !! throws at that point if
     * ResourcesCompat returns null.
     */
    private val fontSFProTextSemiBold: Typeface =
        ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular: Typeface =
        ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!

    /**
     * Stays null until the first menu item arrives, and buildDataSet publishes nothing while it is
     * null.
     */
    private var type: Int? = null
    val dataSetLiveData = MediatorLiveData<List<ActivityViewStateModel>?>()

    /**
     * Both lists are written together from the same task-list emission.
     */
    private var toDoS: List<Task>? = null
    private var recurrings: List<Task>? = null

    /**
     * Each holds the last result computed for its period, but only the selected period's result is
     * published.
     */
    private var weeklyStatsViewModels: List<ActivityViewStateModel>? = null
    private var monthlyStatsViewModels: List<ActivityViewStateModel>? = null
    private var yearlyStatsViewModels: List<ActivityViewStateModel>? = null

    val openTimeLogPage: MutableLiveData<Long> by lazy {
        MutableLiveData<Long>()
    }

    fun addTypeSource(typeSource: LiveData<MenuItem>) {
        // MediatorLiveData.addSource throws when a source is added again with a different
        // observer, and every call creates a new lambda, so removing first lets the same LiveData
        // be passed in again.
        dataSetLiveData.removeSource(typeSource)
        dataSetLiveData.addSource(typeSource) {
            // The type is later matched against string resource IDs, so the item id is expected to
            // carry one of the last_*_stats IDs. Any other value publishes null.
            type = it.id.toInt()
            buildDataSet()
        }
    }

    fun addTaskSource(taskSource: LiveData<List<Task>>) {
        dataSetLiveData.removeSource(taskSource)
        dataSetLiveData.addSource(taskSource) {
            // Template filtering comes first, then the remaining tasks are split by isRecurring,
            // so each one lands in exactly one list.
            val notShowTemplates = Task.filterNotShowTemplate(it)
            toDoS = notShowTemplates.filter { task ->
                !task.isRecurring
            }
            recurrings = notShowTemplates.filter { task ->
                task.isRecurring
            }

            buildDataSet()
        }
    }

    /**
     * The body runs synchronously on the observer's thread, and dataSetLiveData.value must be set
     * on the main thread.
     */
    private fun buildDataSet() = runBlocking {
        // These early returns mean nothing is published until both sources have emitted at least
        // once.
        val type = type ?: return@runBlocking
        val toDoS = toDoS ?: return@runBlocking
        val recurrings = recurrings ?: return@runBlocking

        val occurrences = arrayListOf<TaskOccurrence>()
        // The helper returns a map whose value lists are flattened into one occurrence list; the
        // keys are dropped.
        val occurrencesOfRecurringActivities = occurrencesOfRecurringActivities(recurrings)
        occurrencesOfRecurringActivities.entries.forEach {
            occurrences.addAll(it.value)
        }

        // The type is compared with string resource IDs, and an unmatched ID publishes null.
        val dataSet = when (type) {
            R.string.last_week_stats -> {
                weeklyStatsViewModels = calculateWeeklyStats(toDoS, occurrences)
                weeklyStatsViewModels
            }
            R.string.last_month_stats -> {
                monthlyStatsViewModels = calculateMonthlyStats(toDoS, occurrences)
                monthlyStatsViewModels
            }
            R.string.last_year_stats -> {
                yearlyStatsViewModels = calculateYearlyStats(toDoS, occurrences)
                yearlyStatsViewModels
            }
            else -> null
        }

        dataSetLiveData.value = dataSet
    }

    internal fun calculateWeeklyStats(
        toDoS: List<Task>,
        occurrences: List<TaskOccurrence>
    ): List<ActivityViewStateModel> {
        val stats = arrayListOf<ActivityViewStateModel>()
        // Starts at the current moment and moves back one day per iteration, so the rows run
        // newest first.
        val calendar = Calendar.getInstance()

        val completedVSAll = arrayListOf<CompletedVSAllObject>()
        for (i in 1..7) {
            // Stripping the time lets dates be compared by equality. A null result skips that day,
            // but the calendar still steps back, so fewer than seven rows can come out.
            val date = removeTime(calendar.time)
            if (date != null) {
                CompletedVSAllObject(date = date).apply {
                    toDoS.forEach {
                        // Tasks match only by exact Date equality, so their dates must also be
                        // time-free to be counted.
                        if (it.date == date) {
                            allTasksCount += 1
                            if (it.status == "Completed")
                                completedTasksCount += 1
                        }
                    }
                    occurrences.forEach {
                        // Skipped and Rescheduled occurrences count toward neither total.
                        if (it.status != "Skipped" &&
                            it.status != "Rescheduled"
                        ) {
                            if (it.date == date) {
                                // A multi-per-day occurrence adds its completionCount and its
                                // perDayFrequency. For example, 2 completions of 3 per day add 2 /
                                // 3. Any other occurrence adds one item, counted as completed only
                                // when its status is "Completed".
                                if (it.repeatsMoreThanOncePerDay) {
                                    completedTasksCount += it.completionCount
                                    allTasksCount += it.perDayFrequency
                                } else {
                                    allTasksCount += 1
                                    if (it.status == "Completed")
                                        completedTasksCount += 1
                                }
                            }
                        }
                    }
                    completedVSAll.add(this)
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }

        // The tally object is destructured by position as completed, all and date.
        completedVSAll.forEachIndexed { index, (completed, all, date) ->
            ActivityViewStateModel().apply {
                // Index 0 is the first day built, which is today.
                title = when (index) {
                    0 -> "Today"
                    else -> toStringFormat(date, "EEEE")
                }
                "$completed / $all".apply {
                    // The "x / y" part gets the semi-bold font up to its own length. The regular
                    // font starts one character later, after the space. For "2 / 3", that is
                    // characters 0 to 5 and then 6 onward.
                    labelText = (this + " activities").setTextAppearance(
                        fontSFProTextSemiBold,
                        end = length
                    ).setTextAppearance(
                        fontSFProTextRegular,
                        start = length + 1
                    )
                }
                // Integer division truncates, so 2 of 3 gives 66. When all is 0, percent is left
                // unset.
                if (all > 0) {
                    percent = completed * 100 / all
                }
                // Stores the day as epoch milliseconds.
                this.date = date.time
                stats.add(this)
            }
        }
        return stats
    }

    /**
     * Uses the same tally rules as the weekly version, but over 30 days, and every row, today
     * included, gets a "MMM d" title.
     */
    internal fun calculateMonthlyStats(
        toDoS: List<Task>,
        occurrences: List<TaskOccurrence>
    ): List<ActivityViewStateModel> {
        val stats = arrayListOf<ActivityViewStateModel>()
        val calendar = Calendar.getInstance()

        val completedVSAll = arrayListOf<CompletedVSAllObject>()
        // the last 30 days, starting with today
        for (i in 1..30) {
            val date = removeTime(calendar.time)
            if (date != null) {
                CompletedVSAllObject(date = date).apply {
                    toDoS.forEach {
                        if (it.date == date) {
                            allTasksCount += 1
                            if (it.status == "Completed")
                                completedTasksCount += 1
                        }
                    }
                    occurrences.forEach {
                        if (it.status != "Skipped" &&
                            it.status != "Rescheduled"
                        ) {
                            if (it.date == date) {
                                if (it.repeatsMoreThanOncePerDay) {
                                    completedTasksCount += it.completionCount
                                    allTasksCount += it.perDayFrequency
                                } else {
                                    allTasksCount += 1
                                    if (it.status == "Completed")
                                        completedTasksCount += 1
                                }
                            }
                        }
                    }
                    completedVSAll.add(this)
                }
            }
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }

        completedVSAll.forEach { (completed, all, date) ->
            ActivityViewStateModel().apply {
                title = toStringFormat(date, "MMM d")
                "$completed / $all".apply {
                    labelText = (this + " activities").setTextAppearance(
                        fontSFProTextSemiBold,
                        end = length
                    ).setTextAppearance(
                        fontSFProTextRegular,
                        start = length + 1
                    )
                }
                if (all > 0) {
                    percent = completed * 100 / all
                }
                this.date = date.time
                stats.add(this)
            }
        }
        return stats
    }

    internal fun calculateYearlyStats(
        toDoS: List<Task>,
        occurrences: List<TaskOccurrence>
    ): List<ActivityViewStateModel> {
        val stats = arrayListOf<ActivityViewStateModel>()
        val calendar = Calendar.getInstance()

        // Occurrence totals are added into the activity row with the same year and month. A month
        // that appears only in the occurrence results produces no row.
        val last12MonthsActivitiesCalc = calculateYearlyStatsWithActivities(toDoS)
        val last12MonthsOccurrencesCalc = calculateYearlyStatsWithOccurrences(occurrences)

        last12MonthsActivitiesCalc.forEach { a: YearlyStatsObject ->
            last12MonthsOccurrencesCalc.forEach { (year, month, _, completed, all) ->
                if (a.year == year && a.month == month) {
                    a.completedObjectsCount += completed
                    a.allObjectsCount += all
                }
            }
        }

        // By position, a is the year, b the month, c the completed count and d the total.
        last12MonthsActivitiesCalc.forEach { (a, b, _, c, d) ->
            // avoid rolling over into the next month on days the target month doesn't have
            calendar[Calendar.DAY_OF_MONTH] = 1
            calendar[Calendar.YEAR] = a
            // The month goes straight into Calendar.MONTH, where January is 0.
            calendar[Calendar.MONTH] = b
            ActivityViewStateModel().apply {
                // The calendar is used only to format the month name, and yearly rows get no date.
                title = toStringFormat(calendar.time, "MMMM")
                "$c / $d".apply {
                    labelText = (this + " activities").setTextAppearance(
                        fontSFProTextSemiBold,
                        end = length
                    ).setTextAppearance(
                        fontSFProTextRegular,
                        start = length + 1
                    )
                }
                // Truncating division here too: 5 of 8 gives 62.
                if (d > 0) {
                    percent = c * 100 / d
                }
                stats.add(this)
            }
        }
        return stats
    }
}
