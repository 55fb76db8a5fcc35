/*
 * Lets the user edit and reschedule either a standalone task or one occurrence of a recurring
 * task, holding each editable field in its own LiveData so the screen can bind to it. setTask or
 * setTaskOccurrence must run first to fill the fields, after which date helpers and the UI change
 * them, and save writes them back. Saving an occurrence onto a different day marks the old one
 * "Rescheduled" and stores a new occurrence, while a same-day edit only updates its note and time.
 * The display time label follows the time field through a mediator.
 */
package com.dorsafen.goalswizard.ui.main.activities.reschedule

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Calendar
import java.util.Date

class RescheduleViewModel(app: Application) : AndroidViewModel(app) {
    val taskLiveData = MutableLiveData<Task>()
    val occurrenceLiveData = MutableLiveData<TaskOccurrence>()
    val nameLiveData = MutableLiveData<String>()
    val noteLiveData = MutableLiveData<String>()
    val dateLiveData = MutableLiveData<Date>()
    val timeLiveData = MutableLiveData<Date>()
    val allDayLiveData = MutableLiveData<Boolean>()
    /**
     * Derived from timeLiveData in init and set to null when the time is cleared.
     */
    val timeLabelLiveData = MediatorLiveData<CharSequence>()
    /**
     * Shared by init and setDate, so fields setDate does not set keep whatever the last use left
     * in them.
     */
    private val calendar = Calendar.getInstance()

    val nameHint: String = app.getString(R.string.enter_activity)
    val isRecurring: Boolean
        get() = occurrenceLiveData.value != null

    /**
     * Compares exact millisecond values, so only a date equal to the stored todayDate, as setToday
     * gives, counts as today.
     */
    val isToday: Boolean
        get() {
            return dateLiveData.value?.let {
                it.time == todayDate?.time
            } ?: false
        }

    /**
     * Both are fixed once at construction and are not recomputed if the view model lives past
     * midnight.
     */
    private val todayDate: Date?
    private val tomorrowDate: Date?

    init {
        calendar.timeInMillis = System.currentTimeMillis()
        todayDate = calendar.time.removeTime()
        // Reset from the clock again before adding a day, so tomorrow is counted from now rather
        // than from the already stripped today value.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        tomorrowDate = calendar.time.removeTime()

        timeLabelLiveData.addSource(timeLiveData) { date ->
            timeLabelLiveData.value = date?.toDisplayTimeString(app.applicationContext)
        }
    }

    fun setTask(task: Task) {
        taskLiveData.value = task
        // Cleared so isRecurring reads false and save takes the plain task branch.
        occurrenceLiveData.value = null
        nameLiveData.value = task.name
        noteLiveData.value = task.notes
        dateLiveData.value = task.date
        // The task keeps its time as a string, and this parses it back; save stores it again with
        // toTimeString.
        timeLiveData.value = task.safeTime?.toTime()
        allDayLiveData.value = task.isAllDay
    }

    fun setTaskOccurrence(taskOccurrence: TaskOccurrence) {
        // An occurrence with no linked task leaves every field unchanged.
        val task = taskOccurrence.task ?: return
        taskLiveData.value = task
        occurrenceLiveData.value = taskOccurrence
        nameLiveData.value = task.name
        noteLiveData.value = taskOccurrence.note
        dateLiveData.value = taskOccurrence.date
        timeLiveData.value = taskOccurrence.time
        allDayLiveData.value = task.isAllDay
    }

    fun setToday() {
        dateLiveData.value = todayDate
    }

    fun setTomorrow() {
        dateLiveData.value = tomorrowDate
    }

    fun setSomeday() {
        dateLiveData.value = null
    }

    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        // Month is zero based as in Calendar, so 0 means January.
        calendar.set(year, month, dayOfMonth)
        dateLiveData.value = calendar.time.removeTime()
    }

    fun save() {
        val occurrence = occurrenceLiveData.value
        // Prefers the occurrence's own task, then the loaded task, and saves nothing if neither
        // exists.
        val task = occurrence?.task ?: taskLiveData.value ?: return
        val name = nameLiveData.value
        val note = noteLiveData.value
        val date = dateLiveData.value
        // Reformat the time to drop seconds and milliseconds
        val time = timeLiveData.value?.let {
            // If formatting returns null, the saved time becomes null.
            it.toStringFormat("h:mm a")?.toTime()
        }
        task.name = name
        if (occurrence != null) {
            // Compares by formatted day, so a change of only the time of day is not a reschedule;
            // two null dates also count as equal.
            if (occurrence.date?.toStringFormat("MM/dd/yyyy") != date?.toStringFormat("MM/dd/yyyy")) {
                occurrence.status = "Rescheduled"
                // The new occurrence takes the edited date, time and note, and copies the
                // completion count, result, unit and reminder settings from the old one.
                val occurrenceResult = TaskOccurrence(
                    occurrence.taskId,
                    "",
                    occurrence.completionCount,
                    date,
                    time,
                    occurrence.result,
                    occurrence.unit,
                    note,
                    task = occurrence.task,
                    reminderEnabled = occurrence.reminderEnabled,
                    reminderInterval = occurrence.reminderInterval
                )
                occurrenceResult.save()
            } else {
                occurrence.note = note
                occurrence.time = time
            }
            // Runs in both branches, saving either the new status or the edited note and time.
            occurrence.save()
        } else {
            task.notes = note
            task.date = date
            task.safeTime = time?.toTimeString()
        }

        // The edited name reaches the task in every path, but a task's notes, date and time change
        // only when no occurrence is loaded.
        task.save()
    }
}
