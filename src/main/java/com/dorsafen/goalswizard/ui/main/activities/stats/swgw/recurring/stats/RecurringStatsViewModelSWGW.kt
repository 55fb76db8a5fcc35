package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.activities.stats.statstooltips.StatsTooltipDialogFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.LastPeriod
import com.dorsafen.goalswizard.wizard.CompletedVSAllObject
import com.dorsafen.goalswizard.wizard.calculateCompletedAndUncompletedOccurrencesCountWithOccurrences
import com.dorsafen.goalswizard.wizard.calculateMissedAndCompletedOccurrencesCountWithOccurrences
import com.dorsafen.goalswizard.wizard.calculateWeeklyAndMonthlyStatsWithOccurrences
import com.dorsafen.goalswizard.wizard.calculateYearlyStatsWithOccurrences
import com.dorsafen.goalswizard.wizard.occurrencesOfRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Date
import kotlinx.coroutines.runBlocking

class RecurringStatsViewModelSWGW(private val app: Application) : AndroidViewModel(app) {

    val dataSetLiveData = MediatorLiveData<List<Task>>()
    private var onHoldInclude = false
    private var completedInclude = false
    private var recurrings: List<Task>? = null
    private var typePosition = LastPeriod.LAST_WEEK.ordinal
    private var occurrencesMap: Map<Long, List<TaskOccurrence>>? = null

    private val completedVSAllTripleLiveData =
        MutableLiveData<Triple<CompletedVSAllObject, CompletedVSAllObject, CompletedVSAllObject>>()

    val totalProgressLiveData = MediatorLiveData<Int>()
    val totalProgressLabelLiveData: LiveData<String> = totalProgressLiveData.map { "$it%" }

    init {
        totalProgressLiveData.addSource(completedVSAllTripleLiveData) {
            buildTotalProgress()
        }
        dataSetLiveData.addSource(TaskOccurrence.live) {
            buildDataSet()
        }
    }

    fun setOnHoldInclude(value: Boolean) {
        if (onHoldInclude != value) {
            onHoldInclude = value
            buildDataSet()
        }
    }

    fun getOnHoldInclude(): Boolean {
        return onHoldInclude
    }

    fun setCompletedInclude(value: Boolean) {
        if (completedInclude != value) {
            completedInclude = value
            buildDataSet()
        }
    }

    fun getCompletedInclude(): Boolean {
        return completedInclude
    }

    private fun buildTotalProgress() {
        val triple = completedVSAllTripleLiveData.value ?: return
        val result = when (typePosition) {
            LastPeriod.LAST_MONTH.ordinal -> triple.second
            LastPeriod.LAST_YEAR.ordinal -> triple.third
            else -> triple.first
        }
        totalProgressLiveData.value =
            if (result.completedTasksCount > 0 && result.allTasksCount > 0) {
                result.completedTasksCount * 100 / result.allTasksCount
            } else {
                0
            }
    }

    fun addTaskSource(taskSource: LiveData<List<Task>>, habit: Boolean) {
        dataSetLiveData.removeSource(taskSource)
        dataSetLiveData.addSource(taskSource) { list ->
            list?.forEach {
                it.activitySubRoutines = list
            }
            val results = list!!.filter { it.safeScheduleDate != null }
            if (ApplicationUtil.flavor != "SuccessWizard") {
                recurrings = results.filter {
                    it.activityType == if (habit) ActivityType.Habit else ActivityType.Routine
                }
            } else {
                val habits = results.filter { it.activityType == ActivityType.Habit }
                val routines = results.filter { it.activityType == ActivityType.Routine }
                recurrings = habits + routines
            }
            buildDataSet()
        }
    }

    fun setType(position: Int) {
        this.typePosition = position
        buildTotalProgress()
    }

    private fun buildDataSet() {
        runBlocking {
            val recurringTasks = this@RecurringStatsViewModelSWGW.recurrings ?: return@runBlocking
            val tags = Tag.get().await()
            val results = mutableListOf<Task>()
            val taskOccurrencesResultList = mutableListOf<TaskOccurrence>()
            val taskOccurrences = mutableMapOf<Long, MutableList<TaskOccurrence>>()
            val occurrences = occurrencesOfRecurringActivities(recurringTasks)
            recurringTasks.forEach { task ->
                val objectId = task.objectId
                if (task.isDailyRoutine) {
                    // A daily routine collects the occurrences of all its sub-routines
                    val subRoutineIds = task.subRoutines.map { it.objectId }
                    val tasksOccurrence = mutableListOf<TaskOccurrence>()
                    subRoutineIds.forEach {
                        occurrences[it]?.let { tasksOccurrence.addAll(it) }
                    }
                    taskOccurrences[objectId] = tasksOccurrence
                } else {
                    occurrences[objectId]?.let {
                        taskOccurrences[objectId] = it.toMutableList()
                    }
                }
            }
            occurrencesMap = taskOccurrences
            for (task in recurringTasks) {
                val tasksOccurrences = taskOccurrences[task.objectId] ?: continue
                task.missedVSCompleted =
                    calculateMissedAndCompletedOccurrencesCountWithOccurrences(tasksOccurrences)
                if (task.missedVSCompleted == null && !task.isScheduled) {
                    continue
                }
                val stats = calculateWeeklyAndMonthlyStatsWithOccurrences(tasksOccurrences, task)
                task.weeklyStats = stats.first
                task.monthlyStats = stats.second
                val yearlyStats = calculateYearlyStatsWithOccurrences(tasksOccurrences)
                task.yearlyStats = yearlyStats
                task.taskTags = tags
                results.add(task)
                taskOccurrencesResultList.addAll(tasksOccurrences)
            }
            val units = com.dorsafen.goalswizard.wizard.database.models.Unit.get().await()
            results.forEach { it.initUnit(units) }
            val taskList = results.filter {
                if (!this@RecurringStatsViewModelSWGW.onHoldInclude && it.isOnHold) {
                    return@filter false
                }
                if (!this@RecurringStatsViewModelSWGW.completedInclude && it.isCompleted) {
                    return@filter false
                }
                true
            }
            val tasks = sortRecurringTasks(taskList)
            val completedVSAllTriple =
                calculateCompletedAndUncompletedOccurrencesCountWithOccurrences(
                    taskOccurrencesResultList
                )
            completedVSAllTripleLiveData.postValue(completedVSAllTriple)
            dataSetLiveData.postValue(tasks)
        }
    }

    private fun sortRecurringTasks(tasks: List<Task>): List<Task> {
        val subRoutines = mutableListOf<Task>()
        val routines = mutableListOf<Task>()
        tasks.forEach {
            if (it.isSubRoutine) {
                subRoutines.add(it)
            } else {
                routines.add(it)
            }
        }
        if (routines.size > 1) {
            routines.sortWith(compareBy { it.safeTime })
        }
        // Sub-routines are placed right after their parent routine
        tasks.forEach {
            if (it.isDailyRoutine) {
                val parentElementIndex = routines.indexOf(it)
                val subRoutineList: MutableList<Task> =
                    subRoutines.filter { task -> task.parentRoutine != null && task.parentRoutine?.objectId == it.objectId }
                        .toMutableList()
                routines.addAll(parentElementIndex + 1, subRoutineList.sortedBy { task -> task.objectId })
            }
        }
        return routines
    }

    private fun getOccurrenceForDate(task: Task, date: Date): TaskOccurrence {
        val list = occurrencesMap?.get(task.objectId)
        return list?.find { it.date == date } ?: TaskOccurrence(task.objectId,
            task = task,
            date = date,
            time = task.safeTime?.let { toTime(it) })
    }

    private fun getOccurrencesForDate(task: Task, date: Date): MutableList<TaskOccurrence> {
        val occurrence = TaskOccurrence(
            task.objectId, task = task, date = date, time = task.safeTime?.let { toTime(it) }
        )
        val list = occurrencesMap?.get(task.objectId)
        return list?.filter { it.date == date }?.toMutableList() ?: mutableListOf(occurrence)
    }

    fun prepareTooltipMenu(
        statsTooltipDialogFragment: StatsTooltipDialogFragment, task: Task, date: Date
    ) {
        if (task.isDailyRoutine) {
            val occurrencesList = getOccurrencesForDate(task, date)
            statsTooltipDialogFragment.objectInstance = occurrencesList.first()
            statsTooltipDialogFragment.objectParent = task
            statsTooltipDialogFragment.inflateMenu(
                R.menu.tooltip_menu_recurring_stats, app
            )
            statsTooltipDialogFragment.setItemVisibility(R.id.unSkip, false)

            if (occurrencesList.isEmpty()) {
                statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                statsTooltipDialogFragment.setItemVisibility(R.id.missed, true)
                statsTooltipDialogFragment.setItemVisibility(
                    R.id.skipped,
                    date == Date().removeTime()
                )
            } else {
                val completedCount = occurrencesList.count { it.isCompleted }
                val skipCount = occurrencesList.count { it.status == "Skipped" }
                val missedCount = occurrencesList.count { it.isMissed || it.status == "Missed" }
                when {
                    skipCount == occurrencesList.size -> {
                        statsTooltipDialogFragment.setItemVisibility(R.id.unSkip, true)
                        statsTooltipDialogFragment.setItemVisibility(R.id.completed, false)
                        statsTooltipDialogFragment.setItemVisibility(R.id.missed, false)
                        statsTooltipDialogFragment.setItemVisibility(R.id.skipped, false)
                    }
                    completedCount == occurrencesList.size - skipCount -> {
                        statsTooltipDialogFragment.setItemVisibility(R.id.completed, false)
                        statsTooltipDialogFragment.setItemVisibility(R.id.missed, true)
                        statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                    }
                    missedCount == occurrencesList.size - skipCount -> {
                        statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                        statsTooltipDialogFragment.setItemVisibility(R.id.missed, false)
                        statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                    }
                    else -> {
                        statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                        statsTooltipDialogFragment.setItemVisibility(
                            R.id.missed,
                            date == Date().removeTime()
                        )
                        statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                    }
                }
            }
        } else {
            val occurrence = getOccurrenceForDate(task, date)
            statsTooltipDialogFragment.objectInstance = occurrence
            statsTooltipDialogFragment.objectParent = null
            statsTooltipDialogFragment.inflateMenu(
                R.menu.tooltip_menu_recurring_stats, app
            )
            statsTooltipDialogFragment.setItemVisibility(R.id.unSkip, false)

            when {
                occurrence.objectId == 0L -> {
                    statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                    statsTooltipDialogFragment.setItemVisibility(R.id.missed, true)
                    statsTooltipDialogFragment.setItemVisibility(
                        R.id.skipped,
                        date == Date().removeTime()
                    )
                }
                occurrence.isCompleted -> {
                    statsTooltipDialogFragment.setItemVisibility(R.id.completed, false)
                    statsTooltipDialogFragment.setItemVisibility(R.id.missed, true)
                    statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                }
                occurrence.status == "Skipped" -> {
                    statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                    statsTooltipDialogFragment.setItemVisibility(R.id.missed, true)
                    statsTooltipDialogFragment.setItemVisibility(R.id.skipped, false)
                }
                occurrence.isMissed || occurrence.status == "Missed" -> {
                    statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                    statsTooltipDialogFragment.setItemVisibility(R.id.missed, false)
                    statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                }
                else -> {
                    statsTooltipDialogFragment.setItemVisibility(R.id.completed, true)
                    statsTooltipDialogFragment.setItemVisibility(
                        R.id.missed,
                        date == Date().removeTime()
                    )
                    statsTooltipDialogFragment.setItemVisibility(R.id.skipped, true)
                }
            }
        }
    }

    fun setCompleted(any: Any, isDailyRoutine: Boolean = false) {
        if (any !is TaskOccurrence) return
        val task = any.task ?: return
        if (isDailyRoutine) {
            val occurrencesList = getOccurrencesForDate(task.parentRoutine!!, any.date!!)
            for (taskOccurrence in occurrencesList) {
                if (taskOccurrence.isSkipped) continue
                if (task.safeRepeatType == "PerDay") {
                    taskOccurrence.completionCount = task.safeRepeatCount
                } else if (task.repeatCountPerDay > 1) {
                    taskOccurrence.completionCount = task.repeatCountPerDay
                } else {
                    taskOccurrence.completed = true
                }
                taskOccurrence.status = "Completed"
                taskOccurrence.save()
            }
        } else {
            if (task.safeRepeatType == "PerDay") {
                any.completionCount = task.safeRepeatCount
            } else if (task.repeatCountPerDay > 1) {
                any.completionCount = task.repeatCountPerDay
            } else {
                any.completed = true
            }
            any.status = "Completed"
            any.save()
        }
    }

    fun setSkipped(any: Any, isDailyRoutine: Boolean) {
        if (any !is TaskOccurrence) return
        val task = any.task ?: return
        if (isDailyRoutine) {
            val occurrencesList = getOccurrencesForDate(task.parentRoutine!!, any.date!!)
            for (taskOccurrence in occurrencesList) {
                taskOccurrence.status = "Skipped"
                taskOccurrence.completionCount = 0
                taskOccurrence.save()
            }
        } else {
            any.status = "Skipped"
            any.completionCount = 0
            any.save()
        }
    }

    fun setUnSkipped(any: Any, isDailyRoutine: Boolean) {
        if (any !is TaskOccurrence) return
        val task = any.task ?: return
        if (isDailyRoutine) {
            val occurrencesList = getOccurrencesForDate(task.parentRoutine!!, any.date!!)
            for (taskOccurrence in occurrencesList) {
                taskOccurrence.status = "Not Started"
                taskOccurrence.completionCount = 0
                taskOccurrence.save()
            }
        } else {
            any.status = "Not Started"
            any.completionCount = 0
            any.save()
        }
    }

    fun setMissed(any: Any, isDailyRoutine: Boolean) {
        if (any !is TaskOccurrence) return
        val task = any.task ?: return
        if (isDailyRoutine) {
            val occurrencesList = getOccurrencesForDate(task.parentRoutine!!, any.date!!)
            for (taskOccurrence in occurrencesList) {
                if (taskOccurrence.isSkipped) continue
                taskOccurrence.status = if (taskOccurrence.date?.removeTime() == Date().removeTime()) {
                    "Missed"
                } else {
                    "Not Started"
                }
                taskOccurrence.completionCount = 0
                taskOccurrence.save()
            }
        } else {
            any.status = if (any.date?.removeTime() == Date().removeTime()) {
                "Missed"
            } else {
                "Not Started"
            }
            any.completionCount = 0
            any.save()
        }
    }

    fun checkTaskOccurrence(task: Task): Boolean {
        var hasOccurrence = false
        if ((task.numericalTarget ?: 0.0) > 0.0) {
            hasOccurrence = true
        } else {
            runBlocking {
                val occurrences = occurrencesOfRecurringActivities(listOf(task))
                hasOccurrence = occurrences[task.objectId]?.any { hasTimeSpent(it) } == true
            }
        }
        return hasOccurrence
    }

    private fun hasTimeSpent(taskOccurrence: TaskOccurrence): Boolean {
        if (!taskOccurrence.result.isNullOrEmpty()) {
            if ((taskOccurrence.result ?: "0").toDouble() > 0.0) {
                return true
            }
        }
        return false
    }
}
