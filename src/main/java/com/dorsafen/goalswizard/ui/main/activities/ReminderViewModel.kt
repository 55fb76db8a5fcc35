/*
 * Holds the reminder settings for one task, or for one occurrence of it, and shares them with the
 * screen as LiveData. Settings are loaded at construction. Setting a task or occurrence, or
 * posting a new time or list of times, reruns initialize. It takes the reminder flag and interval
 * from the occurrence first, then the task, then the settings. The hours and minutes values feed a
 * mediator that builds a styled label and writes the interval back. setAlarmEnabled may throw
 * WizardException before it changes anything.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.toTime
import kotlinx.coroutines.runBlocking
import java.util.Date

class ReminderViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Stays null until getSettings finds a record, and initialize does nothing while it is null.
     */
    private var settings: Settings? = null

    private var task: Task? = null
    private var taskOccurrence: TaskOccurrence? = null

    /**
     * Both fonts are loaded when the object is built, and the !! throws if a font cannot be
     * loaded.
     */
    private val fontSFProTextSemiBold = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!

    val timeLiveData = MutableLiveData<Date>()

    val timesLiveData = MutableLiveData<List<Date>>()

    val isAlarmEnabledLiveData = MutableLiveData<Boolean>()

    val alarmHoursLiveData = MutableLiveData<Int>()
    /**
     * Only a count of exactly 1 picks the singular string, so 0 and 2 both show the plural.
     */
    val alarmHoursLabelLiveData = alarmHoursLiveData.map {
        app.getString(if (it == 1) R.string.hour else R.string.hours)
    }

    val alarmMinutesLiveData = MutableLiveData<Int>()

    /**
     * Recomputed when either part changes, but setAlarmLabel waits until both have a value.
     */
    val alarmLabelLiveData = MediatorLiveData<CharSequence>().apply {
        addSource(alarmHoursLiveData) {
            setAlarmLabel()
        }

        addSource(alarmMinutesLiveData) {
            setAlarmLabel()
        }
    }

    init {
        getSettings()

        // Each new edited time or list of times reruns initialize, so the reminder state follows
        // the schedule being edited.
        timeLiveData.observeForever {
            initialize()
        }

        timesLiveData.observeForever {
            initialize()
        }
    }

    private fun getSettings() {
        // Blocks the constructing thread until the query returns, and keeps only the first record.
        runBlocking {
            settings = Settings.get().await().firstOrNull()
        }
    }

    fun setTask(task: Task) {
        this.task = task
        // Clearing the occurrence makes initialize and every later write-back target the task.
        this.taskOccurrence = null

        initialize()
    }

    fun setTaskOccurrence(taskOccurrence: TaskOccurrence) {
        this.task = taskOccurrence.task
        this.taskOccurrence = taskOccurrence

        initialize()
    }

    fun setTaskDate(date: Date?) {
        // Does not rerun initialize, but validateReminder later reads this date.
        task?.date = date
    }

    fun initialize() {
        val settings = settings ?: return
        val task = task ?: return
        val taskOccurrence = taskOccurrence

        // A time being edited wins over the occurrence's time, which wins over the task's own
        // time.
        val currentTime = timeLiveData.value ?: taskOccurrence?.time ?: task.safeTime?.toTime()

        // With no single time and no repeated times, the reminder is shown as off with a zero
        // interval.
        if (currentTime == null && task.times.isNullOrEmpty()) {
            isAlarmEnabledLiveData.postValue(false)
            alarmHoursLiveData.postValue(0)
            alarmMinutesLiveData.postValue(0)

            return
        }

        val isReminderEnabled: Boolean
        val alarmHours: Int
        val alarmMinutes: Int

        if (taskOccurrence?.reminderEnabled != null) {
            isReminderEnabled = taskOccurrence.reminderEnabled ?: return
            alarmHours = taskOccurrence.reminderInterval.getHours()
            alarmMinutes = taskOccurrence.reminderInterval.getMinutes()
        } else {
            if (task.safeReminderEnabled != null) {
                isReminderEnabled = task.safeReminderEnabled ?: return
                alarmHours = task.safeReminderInterval.getHours()
                alarmMinutes = task.safeReminderInterval.getMinutes()
            } else {
                // Default reminders from settings are only enabled on paid plans
                val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan

                // With settings.reminderEnabled true on the Free plan, the flag becomes false, but
                // the settings interval is still shown.
                isReminderEnabled = if (plan != Account.Plan.Free) settings.reminderEnabled else false
                alarmHours = settings.reminderInterval.getHours()
                alarmMinutes = settings.reminderInterval.getMinutes()
            }
        }

        isAlarmEnabledLiveData.postValue(isReminderEnabled)
        alarmHoursLiveData.postValue(alarmHours)
        alarmMinutesLiveData.postValue(alarmMinutes)
    }

    private fun setAlarmLabel() {
        val hours = alarmHoursLiveData.value ?: return
        val minutes = alarmMinutesLiveData.value ?: return

        var value: CharSequence = when {
            // For example, 1 and 30 gives "1 h 30 min", and 0 and 0 gives "0 min".
            hours > 0 && minutes > 0 -> "$hours h $minutes min"

            hours > 0 -> "$hours h"

            else -> "$minutes min"
        }

        // The regular font is applied with digit = false, then the semibold font with digit =
        // true.
        value = value.setTextAppearance(fontSFProTextRegular, digit = false)
        value = value.setTextAppearance(fontSFProTextSemiBold, digit = true)

        // The interval is saved only where the reminder is already enabled, on the occurrence if
        // there is one. For example, 1 h 30 min is stored as 90.
        taskOccurrence?.let {
            if (it.reminderEnabled == true) {
                it.reminderInterval = (hours * 60) + minutes
            }
        } ?: task?.let {
            if (it.safeReminderEnabled == true) {
                it.safeReminderInterval = (hours * 60) + minutes
            }
        }

        alarmLabelLiveData.postValue(value)
    }

    fun setAlarmEnabled(isEnabled: Boolean) {
        // Validation runs before anything is changed, so a thrown exception leaves the flag and
        // interval as they were.
        if (isEnabled) {
            validateReminder()
        }

        // The flag and the shown interval go to the occurrence first, else to the task.
        taskOccurrence?.let {
            it.reminderEnabled = isEnabled
            // Built from the hours and minutes currently held in LiveData, not from the stored
            // interval.
            it.reminderInterval = getReminderInterval()
        } ?: task?.let {
            it.safeReminderEnabled = isEnabled
            it.safeReminderInterval = getReminderInterval()
        }

        isAlarmEnabledLiveData.postValue(isEnabled)
    }

    private fun validateReminder() {
        val task = task ?: return
        val taskOccurrence = taskOccurrence

        val universalTaskTime = timeLiveData.value
        val repeatedTaskTimes = timesLiveData.value

        // An occurrence needs only some source of a time, and its date is not checked.
        if (taskOccurrence != null) {
            if (taskOccurrence.time == null && universalTaskTime == null && (repeatedTaskTimes == null || repeatedTaskTimes.isEmpty())) {
                throw WizardException(0, app.getString(R.string.please_set_the_time_in_order_to_add_a_reminder))
            }

            return
        }

        // The order of these checks picks the message. With neither date nor time, it asks for
        // both. A task that does not recur and has no date asks for the date. Otherwise a missing
        // time asks for the time.
        if (task.date == null && task.safeTime.isNullOrEmpty() && universalTaskTime == null && (repeatedTaskTimes == null || repeatedTaskTimes.isEmpty())) {
            throw WizardException(0, app.getString(R.string.please_set_the_date_and_time_in_order_to_add_a_reminder))
        }

        if (!task.isRecurring && task.date == null) {
            throw WizardException(0, app.getString(R.string.please_set_the_date_in_order_to_add_a_reminder))
        }

        if (task.safeTime.isNullOrEmpty() && universalTaskTime == null && (repeatedTaskTimes == null || repeatedTaskTimes.isEmpty())) {
            throw WizardException(0, app.getString(R.string.please_set_the_time_in_order_to_add_a_reminder))
        }
    }

    fun isReminderEnabled(): Boolean {
        // Values are posted, so this may still hold the old flag right after initialize or
        // setAlarmEnabled runs.
        return isAlarmEnabledLiveData.value ?: false
    }

    fun getReminderInterval(): Int {
        // A missing part counts as 0, so 2 hours and 15 minutes gives 135.
        val hours = alarmHoursLiveData.value ?: 0
        val minutes = alarmMinutesLiveData.value ?: 0;

        return (hours * 60) + minutes
    }
}
