package com.dorsafen.goalswizard.wizard

import android.content.Context
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.notification.NotificationItemType
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/*
 * The alarms MainActivity sets at each start (ReminderManager keeps them as Reminder rows; ReminderReceiver posts the
 * notification). An activity's reminder fires its reminder interval (minutes) before its date and time; a goal's on
 * its target date at 9:00; the "use the app" one on the day asked. Alarms whose time has passed are not set.
 */

/** The notification id of the "use the app" reminder (MainActivity counts the starts it brings). */
const val USE_APP_NOTIFY_ID = 3

private const val GOAL_REMINDER_HOUR = 9

private fun context(): Context = Wizard.getInstance().context

/** The moment of [day] at the time of day of [time] (h:mm a), or null without a time. */
internal fun at(day: Date?, time: Date?): Date? {
    if (day == null || time == null) return null
    val clock = Calendar.getInstance().apply { this.time = time }
    return Calendar.getInstance().apply {
        this.time = day.removeTime()
        set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY))
        set(Calendar.MINUTE, clock.get(Calendar.MINUTE))
    }.time
}

internal fun setReminder(id: Int, title: String?, start: Date, minutesBefore: Int, objectId: Long, type: NotificationItemType) {
    val manager = DAL.getInstance().reminderManager
    val date = Date(start.time - minutesBefore * 60_000L)
    if (date.after(Date())) {
        manager.addAlarm(id, title ?: "", context().getString(R.string.reminder_starts_at, start.toStringFormat("h:mm a")), date, objectId, type)
    } else {
        manager.removeAlarm(id)
    }
}

/**
 * Sets the reminders of the one-time activities that have one and are not completed; with [notifyOccurrence] (the
 * first start of a new version) also those of stored occurrences that have their own.
 */
fun checkTaskReminders(notifyOccurrence: Boolean) = GlobalScope.launch(Dispatchers.IO) {
    val tasks = Task.get().await()
    tasks.filter { !it.isRecurring && it.status != "Completed" }.forEach { task ->
        val id = "task${task.objectId}".hashCode()
        val start = at(task.date, toTime(task.safeTime))
        if (task.safeReminderEnabled == true && start != null) {
            setReminder(id, task.name, start, task.safeReminderInterval, task.objectId, NotificationItemType.TASK_REMINDER)
        } else {
            DAL.getInstance().reminderManager.removeAlarm(id)
        }
    }
    if (notifyOccurrence) {
        val byId = tasks.associateBy { it.objectId }
        TaskOccurrence.get().await().filter { it.reminderEnabled == true && it.status != "Completed" }.forEach { occurrence ->
            val start = at(occurrence.date, occurrence.time ?: toTime(byId[occurrence.taskId]?.safeTime)) ?: return@forEach
            setReminder(
                "occurrence${occurrence.objectId}".hashCode(), byId[occurrence.taskId]?.name, start,
                occurrence.reminderInterval, occurrence.taskId, NotificationItemType.TASK_OCCURRENCE_REMINDER
            )
        }
    }
}

/** Sets the reminders of the goals that ask for one (remind) on their target date, while not completed. */
fun checkGoalReminders() = GlobalScope.launch(Dispatchers.IO) {
    Goal.get().await().forEach { goal ->
        val id = "goal${goal.objectId}".hashCode()
        val target = goal.achieveDate
        if (goal.remind == true && goal.status != "Completed" && target != null) {
            val date = Calendar.getInstance().apply {
                time = target.removeTime()
                set(Calendar.HOUR_OF_DAY, GOAL_REMINDER_HOUR)
            }.time
            if (date.after(Date())) {
                DAL.getInstance().reminderManager.addAlarm(
                    id, goal.name ?: "", context().getString(R.string.reminder_goal_target_date), date,
                    goal.objectId, NotificationItemType.GOAL_REMINDER
                )
                return@forEach
            }
        }
        DAL.getInstance().reminderManager.removeAlarm(id)
    }
}

/** Sets the one "use the app" reminder at [date] (replacing the one before), its text after the variant. */
fun checkUseAppNotification(notifyType: String, date: Date) {
    val context = context()
    val appName = context.getString(
        when (notifyType) {
            "SuccessWizard" -> R.string.variant_app_name_sw
            "ProductivityWizard" -> R.string.variant_app_name_pw
            else -> R.string.variant_app_name_gw
        }
    )
    DAL.getInstance().reminderManager.addAlarm(
        USE_APP_NOTIFY_ID, appName, context.getString(R.string.reminder_use_app, appName), date, 0,
        NotificationItemType.USE_APP_REMINDER
    )
}
