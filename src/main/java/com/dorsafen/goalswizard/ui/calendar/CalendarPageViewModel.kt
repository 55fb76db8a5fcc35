/*
 * Keeps the calendar screen's derived data up to date. It merges the task, occurrence, goal, tag,
 * subtask and share-object streams into tasks that carry their relations. On a background
 * coroutine it then builds per-day lists of timed items for the five days around the selected
 * date, plus a list of marked days across a 730-day range. The selected date in targetDateLiveData
 * sets the five-day window and the page positions looked up in dayList. Calendar events passed to
 * setCalendarTask join each build unless a stored task has the same event id, and buildLock
 * serializes builds because they mutate shared task and occurrence objects.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.app.Application
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.day
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.extensions.year
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CalendarPageViewModel(val app: Application) : AndroidViewModel(app) {

    /**
     * Stores the date with its time part stripped, so it can equal dayList entries and the keys of
     * dataSetLiveData; setting it also triggers a rebuild of the five-day window.
     */
    fun initDay(timeInMillis: Long) {
        targetDateLiveData.value = Date(timeInMillis).removeTime()
    }

    /**
     * The !! makes construction throw if the font resource cannot be loaded.
     */
    private val fontSFProTextSemiBold: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!

    /**
     * Builds "weekday | date" and styles the two parts separately.
     */
    private fun getSubtitle(selectedDate: Date): CharSequence {
        val date = selectedDate.toStringFormat("MMM d, yyyy")
        val dayOfWeek = selectedDate.toStringFormat("EEEE")
        val subtitle = dayOfWeek + " | " + date
        // The regular range starts at lastIndex + 3, two characters past the weekday's end, so the
        // " |" separator is skipped; for a six-letter weekday the bold range ends at 6 and the
        // regular range starts at 8.
        return subtitle.setTextAppearance(
            fontSFProTextSemiBold, end = dayOfWeek.length
        ).setTextAppearance(
            fontSFProTextRegular, end = subtitle.length,
            start = dayOfWeek.lastIndex + 3
        )
    }

    companion object {
        /**
         * Number of days in the window; buildDataSet loops over the same count with a literal 5.
         */
        const val ITEM_COUNT = 5
        /**
         * Size of dayList: 365 days before today, today, and 364 days after.
         */
        const val DAYS_COUNT = 730
    }

    private val taskLiveData = Task.live
    private val occurrenceLiveData = TaskOccurrence.live
    private val goalLiveData = Goal.live
    private val tagLiveData = Tag.live
    private val subTasksLiveData = SubTasks.live
    private val shareObjectLiveData = ShareObject.live
    /**
     * Emits tasks only after all five relation sources have delivered a value.
     */
    private val taskDataSetLiveData = MediatorLiveData<List<Task>>()

    /**
     * Calendar events from setCalendarTask; it is read on background threads, so every access
     * locks on the list itself.
     */
    private val googleEventList = mutableListOf<Task>()
    /**
     * Keeps overlapping buildDataSet coroutines from clearing and refilling the same occurrence
     * and subtask lists at once.
     */
    private val buildLock = Any()

    val updateSubtitleLiveData = MutableLiveData<Long>()
    val subtitleLiveData : LiveData<CharSequence> = updateSubtitleLiveData.map {
        getSubtitle(Date(it))
    }
    /**
     * Maps each day's start-of-day millis to the timed tasks and occurrences shown on that day.
     */
    val dataSetLiveData = MediatorLiveData<Map<Long, List<DataModel>>>()
    /**
     * Days that have at least one timed item, posted by updateMonthDecorators.
     */
    val decoratorLiveData = MutableLiveData<List<CalendarDay>>()
    val targetDateLiveData = MutableLiveData<Date>()
    val openAddActivityPage = MutableLiveData<Date>()
    val updateWeekPage = MutableLiveData<Int>()
    val updateMonthPage = MutableLiveData<Int>()
    val goToday = MutableLiveData<Boolean>()

    var weekDayHeaderWidthContainer = 0
    var dayHeaderWidthContainer = 0
    var selectedWeekMonthMode = 0

    private var todoTasks: List<Task>? = null
    private var taskOccurrences: List<TaskOccurrence>? = null

    /**
     * Positions used by the week and month pagers; index 365 is today.
     */
    val dayList = mutableListOf<Long>()

    /**
     * The target date is set before the sources are wired, so the first build has a date. dayList
     * is filled here before any background build can read dayList[0].
     */
    init {
        targetDateLiveData.value = Date().removeTime()
        initTaskDataSet()
        initDataSet()
        initDayList()
    }

    private fun initTaskDataSet() {
        taskDataSetLiveData.addSource(taskLiveData) {
            buildTasksWithRelations()
        }
        taskDataSetLiveData.addSource(subTasksLiveData) {
            buildTasksWithRelations()
        }
        taskDataSetLiveData.addSource(goalLiveData) {
            buildTasksWithRelations()
        }
        taskDataSetLiveData.addSource(tagLiveData) {
            buildTasksWithRelations()
        }
        taskDataSetLiveData.addSource(shareObjectLiveData) {
            buildTasksWithRelations()
        }
    }

    /**
     * Called on every change of any source, and returns early until all five have values. Every
     * shown task then gets the complete goal, tag, share-object and subtask lists, not subsets.
     */
    private fun buildTasksWithRelations() {
        val tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return)
        val subtasks = subTasksLiveData.value ?: return
        val goals = goalLiveData.value ?: return
        val tags = tagLiveData.value ?: return
        val shareObjects = shareObjectLiveData.value ?: return

        tasks.forEach { task ->
            task.taskLinkedGoal = goals
            task.taskTags = tags
            task.taskShareObjects = shareObjects
            task.subTasks = subtasks
        }

        taskDataSetLiveData.value = tasks
    }


    private fun initDataSet() {
        dataSetLiveData.addSource(taskDataSetLiveData) {
            buildDataSet()
        }
        dataSetLiveData.addSource(occurrenceLiveData) {
            buildDataSet()
        }
        // Changing only the selected day does not change which days are marked, so the 730-day
        // decorator pass is skipped.
        dataSetLiveData.addSource(targetDateLiveData) {
            buildDataSet(updateMonthDecorators = false)
        }
    }

    /**
     * Runs on GlobalScope under buildLock and returns early without posting if tasks, occurrences
     * or the target date are still null.
     */
    private fun buildDataSet(updateMonthDecorators: Boolean = true) =
        GlobalScope.launch { synchronized<Unit>(buildLock) {
            val tasks = taskDataSetLiveData.value ?: return@launch
            val occurrences = occurrenceLiveData.value ?: return@launch
            val targetDate = targetDateLiveData.value ?: return@launch
            val dataSets = mutableMapOf<Long, List<DataModel>>()
            // i runs from 0 to 4, so the offsets go from -2 to +2 days; i = 2 is the target date
            // itself.
            for (i in 0 until 5) {
                val date = (Date(targetDate.time).removeTime() ?: Date())
                    .addDays(i - 2)
                val filteredTasks = tasks.hideGoogleEvents()
                // Days are compared as formatted calendar strings, so a task at any time of day
                // matches that day.
                val selectedDateFormatted =
                    SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(date)
                val dayTodoTasks = filteredTasks.filter { task ->
                    val taskDate = task.date
                    val taskDateFormatted =
                        taskDate?.let {
                            SimpleDateFormat(
                                "yyyy/MM/dd",
                                Locale.getDefault()
                            ).format(
                                taskDate
                            )
                        }
                    // Recurring tasks go through occurrences instead, and multi-day tasks are left
                    // out of this per-day list.
                    !task.isRecurring && taskDate != null && taskDateFormatted == selectedDateFormatted && !task.isMultiDay
                }
                todoTasks = dayTodoTasks
                // Empties every task's occurrence list so each day's call starts from empty lists.
                filteredTasks.forEach { task ->
                    task.occurrences.clear()
                }
                // Occurrences with the status Skipped, Missed or Rescheduled are not shown.
                val dayOccurrences = filteredTasks.filter { task -> task.isRecurring }
                    .occurrencesWithRecurringActivities(
                        occurrences,
                        date
                    ).filter { occurrence ->
                        !(occurrence.status == "Skipped" ||
                                occurrence.status == "Missed" ||
                                occurrence.status == "Rescheduled")
                    }
                taskOccurrences = dayOccurrences
                setupRelationsOfSubTasks(dayOccurrences)
                val activities = mutableListOf<DataModel>()
                // Only tasks with a non-empty time and occurrences with a time are included;
                // untimed items are left out of the day's list.
                dayTodoTasks.forEach { todos ->
                    if (!todos.safeTime.isNullOrEmpty()) {
                        activities.add(todos)
                    }
                }
                dayOccurrences.forEach { occurrence ->
                    if (occurrence.occurrenceTimeIsNotNull()) activities.add(occurrence)
                }
                dataSets[date.time] = activities
            }
            // postValue is used because this runs off the main thread.
            dataSetLiveData.postValue(dataSets)
            if (updateMonthDecorators) {
                updateMonthDecorators()
            }
        } }

    /**
     * Rebuilds each occurrence's subtask list from its task's template subtasks. A stored record
     * is reused when one matches; otherwise an unsaved record is created.
     */
    private fun setupRelationsOfSubTasks(allOccurrences: List<TaskOccurrence>) {
        allOccurrences.forEach { occurrence ->
            occurrence.subTasks.clear()
            occurrence.task?.subTasksList?.forEach { task ->
                var record: SubTasks? = null
                // An occurrence with objectId of 0 or less has no stored records to match, so
                // lookup is skipped.
                if (occurrence.objectId > 0) {
                    record = subTasksLiveData.value?.firstOrNull {
                        // When the task repeats several times a day, the record's orderIndex must
                        // also equal the occurrence's completionCount. Completion number 2 gets
                        // only the records saved with orderIndex 2.
                        it.parentId == task.objectId && it.parentStatusId == occurrence.objectId &&
                                (!occurrence.repeatsMoreThanOncePerDay || (it.orderIndex == occurrence.completionCount))
                    }
                }
                if (record != null) {
                    occurrence.subTasks.add(record)
                    record.parentOccurrence = occurrence
                    record.parentSubTask = task
                } else {
                    addSubTaskTo(occurrence, task)
                }
            }
            if (occurrence.subTasks.size > 1) {
                // Sorts by the template's orderIndex from highest to lowest, so templates 0, 1 and
                // 2 appear as 2, 1, 0; a null orderIndex sorts last.
                occurrence.subTasks.sortByDescending { it.parentSubTask?.orderIndex }
            }
        }
    }

    private fun addSubTaskTo(occurrence: TaskOccurrence, parentSubTask: SubTasks) {
        val parentStatusId = occurrence.objectId
        val parentId = parentSubTask.objectId
        val newSubTask = SubTasks(parentId = parentId, parentStatusId = parentStatusId)
        newSubTask.parentOccurrence = occurrence
        newSubTask.parentSubTask = parentSubTask
        occurrence.subTasks.add(newSubTask)
        // Gives the new record the same orderIndex that the lookup in setupRelationsOfSubTasks
        // expects for this completion.
        if (occurrence.repeatsMoreThanOncePerDay) {
            newSubTask.orderIndex = occurrence.completionCount
        }
    }

    // Appends the calendar events that have no matching record among the given tasks.
    private fun List<Task>.hideGoogleEvents(): List<Task> {
        val googleEvents = mutableListOf<Task>()
        // Copies the list under its lock so setCalendarTask cannot change it during the loop.
        // Matching compares event ids with ==, so an event with a null id is dropped whenever any
        // task also has a null id.
        synchronized(googleEventList) { googleEventList.toList() }.forEach { googleEvent ->
            val eventFromDb = this.firstOrNull { eventFromDb ->
                eventFromDb.googleCalendarEventId == googleEvent.googleCalendarEventId
            }
            if (eventFromDb == null) {
                googleEvents.add(googleEvent)
            }
        }
        return this.plus(googleEvents)
    }

    /**
     * Replaces all calendar events and rebuilds, including month decorators.
     */
    fun setCalendarTask(dataSet: List<Task>) {
        synchronized(googleEventList) {
            googleEventList.clear()
            googleEventList.addAll(dataSet)
        }
        buildDataSet()
    }

    private fun initDayList() {
        dayList.clear()
        // Starts 365 days before today, so 730 entries cover today at index 365.
        var date = (Date().removeTime() ?: Date()).addDays(-365)
        for (index in 0 until DAYS_COUNT) {
            dayList.add(date.time)
            date = date.addDays(1)
        }
    }

    fun updateWeekDate() {
        updateWeekPage.value = getSelectedPosition()
    }

    fun updateMonthDate() {
        updateMonthPage.value = getSelectedPosition()
    }

    /**
     * Returns -1 when the target date is null or not one of the dayList timestamps, for example
     * when it lies outside the two-year range.
     */
    private fun getSelectedPosition(): Int {
        val time = targetDateLiveData.value?.time
        return dayList.indexOf(time)
    }

    /**
     * Runs inside buildDataSet's lock. It repeats the per-day filtering for all 730 days from
     * dayList[0], but unlike the five-day build it keeps multi-day tasks.
     */
    private fun updateMonthDecorators() {
        val tasks = taskDataSetLiveData.value ?: arrayListOf()
        val occurrences = occurrenceLiveData.value ?: arrayListOf()
        val data = mutableListOf<DataModel>()
        val date = Date(dayList[0])
        for (i in 0 until DAYS_COUNT) {
            val targetDate = date.removeTime() ?: date
            val selectedDate = targetDate.addDays(i)
            val filteredTasks = tasks.hideGoogleEvents()
            val selectedDateFormatted =
                SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(selectedDate)
            val dayTodoTasks = filteredTasks.filter { task ->
                val taskDate = task.date
                !task.isRecurring && taskDate != null &&
                        SimpleDateFormat(
                            "yyyy/MM/dd",
                            Locale.getDefault()
                        ).format(taskDate) == selectedDateFormatted
            }
            todoTasks = dayTodoTasks
            filteredTasks.forEach { task ->
                task.occurrences.clear()
            }

            val dayOccurrences = filteredTasks.filter { task -> task.isRecurring }
                .occurrencesWithRecurringActivities(occurrences, selectedDate)
                .filter { occurrence ->
                    !(occurrence.status == "Skipped" ||
                            occurrence.status == "Missed" ||
                            occurrence.status == "Rescheduled")
                }

            setupRelationsOfSubTasks(dayOccurrences)

            dayTodoTasks.forEach { todos ->
                if (!todos.safeTime.isNullOrEmpty()) {
                    data.add(todos)
                }
            }

            dayOccurrences.forEach { occurrence ->
                if (occurrence.occurrenceTimeIsNotNull()) {
                    data.add(occurrence)
                }
            }
        }
        val markedDates = mutableListOf<CalendarDay>()
        // A task is marked on its own date and an occurrence on its own date; the contains check
        // keeps each day only once.
        data.forEach { model ->
            val todoModel = model as? Task
            val occurrenceModel = model as? TaskOccurrence
            val dateToMarks = todoModel?.date ?: occurrenceModel?.date
            dateToMarks?.let {
                val calendarDay = CalendarDay.from(it.year(), it.month(), it.day())
                if (!markedDates.contains(calendarDay)) {
                    markedDates.add(calendarDay)
                }
            }
        }
        decoratorLiveData.postValue(markedDates)
    }

    /**
     * Clears the activity's open flag and the controller's click listener before the normal
     * teardown.
     */
    override fun onCleared() {
        MainActivity.calendarPageIsOpen = false
        CalendarController.removeEventItemClickListener()
        super.onCleared()
    }

}
