package com.dorsafen.goalswizard.ui.main.today.timelog

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The time log of one day (targetDateLiveData, today at first): the day's to-dos and the
 * occurrences of the recurring activities, each with its planned duration (minutes) and time spent
 * (seconds: a task's targetValue, an occurrence's result or, without one, its task's targetValue,
 * as the rows show it), in the order the display options pick.
 */
class TimeLogViewModel(app: Application) : AndroidViewModel(app) {
    val targetDateLiveData = MutableLiveData<Date>(removeTime(Date()))
    val subtitleLiveData: LiveData<CharSequence> = Transformations.map(targetDateLiveData) { date ->
        toStringFormat(date, "EEE | MMM d, yyyy")
    }
    val menuManager = MenuManager(app, R.menu.display_options_time_log)
    val displayOptionsLiveData: MutableLiveData<List<MenuItem>> = menuManager.menuLiveData
    val dataSetLiveData = MediatorLiveData<MutableList<Any>>()

    init {
        dataSetLiveData.addSource(targetDateLiveData) { buildDataSet() }
    }

    fun buildDataSet(): Job = GlobalScope.launch(Dispatchers.Main) {
        val day = removeTime(targetDateLiveData.value ?: return@launch) ?: return@launch
        val tasks = Task.filterNotShowTemplate(Task.get().await())
        val occurrences = TaskOccurrence.get().await()
        val todos = tasks.filter { task ->
            !task.isRecurring && !task.isDailyRoutine && task.date?.let { removeTime(it) == day } == true
        }
        val dayOccurrences = tasks.filter { it.isRecurring && !it.isDailyRoutine }
            .occurrencesWithRecurringActivities(occurrences, day)
            .filter { it.status != "Rescheduled" && it.status != "Skipped" }
        dataSetLiveData.value = sortedList(todos + dayOccurrences)
    }

    /** Sorts the shown list again after a display-option choice. */
    fun sorted() {
        dataSetLiveData.value = sortedList(dataSetLiveData.value ?: return)
    }

    private fun sortedList(list: List<Any>): MutableList<Any> {
        val sortId = displayOptionsLiveData.value
            ?.firstOrNull { it.id.toInt() == R.id.display_options_time_log_group_sort }
            ?.items?.firstOrNull { it.isSelected }?.id?.toInt()
        return when (sortId) {
            R.id.display_options_time_log_sort_item_name -> list.sortedBy { nameOf(it).lowercase() }
            R.id.display_options_time_log_sort_item_duration -> list.sortedByDescending { durationOf(it) }
            else -> list.sortedByDescending { timeSpentOf(it) }
        }.toMutableList()
    }

    /** The list with a TotalTimeLog row at its end (none for an empty list). */
    fun addTotal(dataSet: List<Any>): List<Any> {
        if (dataSet.isEmpty()) return dataSet
        return dataSet + TotalTimeLog(dataSet.sumOf { durationOf(it) }, dataSet.sumOf { timeSpentOf(it) })
    }

    /**
     * One colour per item with time spent, in list order (the six colours over again after the
     * sixth), with its share of the day's time spent.
     */
    fun getColorList(colorList: IntArray, colorShadowList: IntArray, dataSet: List<Any>): List<TimeLogColor> {
        val spent = dataSet.filter { timeSpentOf(it) > 0 }
        val total = spent.sumOf { timeSpentOf(it) }
        if (total <= 0) return emptyList()
        return spent.mapIndexed { index, item ->
            TimeLogColor(
                colorList[index % colorList.size],
                colorShadowList[index % colorShadowList.size],
                nameOf(item),
                (timeSpentOf(item) / total).toFloat()
            )
        }
    }

    fun saveTask(task: Task?): Job = GlobalScope.launch(Dispatchers.Main) {
        task?.save()?.await()
    }

    fun saveTaskOccurrence(taskOccurrence: TaskOccurrence?): Job = GlobalScope.launch(Dispatchers.Main) {
        taskOccurrence?.save()?.await()
    }

    private fun nameOf(item: Any): String = when (item) {
        is Task -> item.name ?: ""
        is TaskOccurrence -> item.task?.name ?: ""
        else -> ""
    }

    private fun durationOf(item: Any): Int = when (item) {
        is Task -> item.duration
        is TaskOccurrence -> item.task?.duration ?: 0
        else -> 0
    }

    private fun timeSpentOf(item: Any): Double = when (item) {
        is Task -> item.targetValue
        is TaskOccurrence -> item.result?.toDoubleOrNull() ?: item.task?.targetValue ?: 0.0
        else -> 0.0
    }
}
