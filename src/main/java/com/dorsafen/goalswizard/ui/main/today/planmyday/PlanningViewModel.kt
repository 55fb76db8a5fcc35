package com.dorsafen.goalswizard.ui.main.today.planmyday

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.addDays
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
 * Plan my day (type 0, from the morning thoughts; 2, after yesterday's reflections: today) or the
 * evening plan for tomorrow (type 1). The rows (PlanningAdapter.VIEW_TYPE_* and payload): the
 * planned day's section with its open to-dos and occurrences (a time can be set on each), the add
 * row, and the section of open to-dos of earlier days or without a date; tapping one of those
 * plans it for the day, tapping a planned to-do completes it.
 */
class PlanningViewModel(private val app: Application) : AndroidViewModel(app) {
    var title: String = ""
        private set
    var subtitle: String = ""
        private set
    var caption: String = ""
        private set
    var description: String = ""
        private set

    // The rows are read again whenever the page shows (back from the details screen) and whenever the stored to-dos change.
    val dataSetLiveData = MediatorLiveData<List<Pair<Int, Any?>>>().apply { addSource(Task.live) { buildDataSet() } }
    private val dataSet = mutableListOf<Pair<Int, Any?>>()
    private val changed = mutableSetOf<Any>()
    private var day: Date = removeTime(Date())!!

    fun initialize(type: Int) {
        val today = removeTime(Date())!!
        day = if (type == 1) today.addDays(1) else today
        title = if (type == 1) app.getString(R.string.variant_evening_routine) else app.getString(R.string.plan_your_day)
        subtitle = toStringFormat(day, "EEE | MMM d, yyyy")
        caption = app.getString(if (type == 1) R.string.plan_tomorrow_caption else R.string.plan_today_caption)
        description = app.getString(R.string.plan_my_day_description)
    }

    private fun buildDataSet(): Job = GlobalScope.launch(Dispatchers.Main) {
        val tasks = Task.filterNotShowTemplate(Task.get().await())
        val occurrences = TaskOccurrence.get().await()
        val next = day.addDays(1)
        val open = tasks.filter { !it.isRecurring && !it.isDailyRoutine && !it.isCompleted && !it.isSkipped }
        val planned = open.filter { task -> task.date?.let { !it.before(day) && it.before(next) } == true }
        val dayOccurrences = tasks.filter { it.isRecurring && !it.isDailyRoutine }
            .occurrencesWithRecurringActivities(occurrences, day)
            .filter { !it.isCompleted && !it.isSkipped && it.status != "Rescheduled" }
        val others = open.filter { task -> task.date?.before(day) ?: true }

        dataSet.clear()
        dataSet.add(PlanningAdapter.VIEW_TYPE_SECTION to title)
        planned.forEach { dataSet.add(PlanningAdapter.VIEW_TYPE_TODAY to it) }
        dayOccurrences.forEach { dataSet.add(PlanningAdapter.VIEW_TYPE_TODAY to it) }
        dataSet.add(PlanningAdapter.VIEW_TYPE_ADD_ACTIVITY to null)
        if (others.isNotEmpty()) {
            dataSet.add(PlanningAdapter.VIEW_TYPE_SECTION to app.getString(R.string.plan_other_todos))
            others.forEach { dataSet.add(PlanningAdapter.VIEW_TYPE_ITEM to it) }
        }
        dataSetLiveData.value = dataSet.toList()
    }

    fun getObject(position: Int): Any? = dataSet.getOrNull(position)?.second

    /** The checkbox of a row: an earlier to-do is planned for the day, a planned one is completed. */
    fun itemClick(position: Int) {
        val row = dataSet.getOrNull(position) ?: return
        val task = row.second as? Task ?: return
        if (row.first == PlanningAdapter.VIEW_TYPE_ITEM) {
            task.date = day
            save(task)
        } else if (row.first == PlanningAdapter.VIEW_TYPE_TODAY) {
            task.isCompleted = true
            task.completedDate = Date()
            save(task)
            dataSet.removeAt(position)
            dataSetLiveData.value = dataSet.toList()
        }
    }

    /** A time set on a row; saved by updateValues. */
    fun itemChange(position: Int) {
        changed.add(getObject(position) ?: return)
    }

    fun skip(position: Int) {
        val occurrence = getObject(position) as? TaskOccurrence ?: return
        occurrence.status = "Skipped"
        save(occurrence)
        dataSet.removeAt(position)
        dataSetLiveData.value = dataSet.toList()
    }

    fun remove(position: Int) {
        val task = getObject(position) as? Task ?: return
        dataSet.removeAt(position)
        dataSetLiveData.value = dataSet.toList()
        GlobalScope.launch(Dispatchers.Main) { task.delete().await() }
    }

    /** Saves the rows whose time was changed. */
    fun updateValues() {
        changed.forEach { save(it) }
        changed.clear()
    }

    private fun save(item: Any) = GlobalScope.launch(Dispatchers.Main) {
        when (item) {
            is Task -> item.save().await()
            is TaskOccurrence -> item.save().await()
        }
    }
}
