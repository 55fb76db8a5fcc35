/*
 * Schedules reminder alarms with AlarmManager and keeps one Reminder row per alarm through
 * ReminderDao. addAlarm and removeAlarm both get their PendingIntent from pendingIntent, keyed by
 * the reminder id, so the same id reaches the same alarm. The database work runs afterwards on an
 * IO coroutine that the callers do not wait for.
 */
package com.dorsafen.goalswizard.wizard

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.dorsafen.goalswizard.notification.NotificationItemType
import com.dorsafen.goalswizard.wizard.database.ReminderDao
import com.dorsafen.goalswizard.wizard.database.models.Reminder
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sets and cancels the alarms of reminders. Each alarm is kept as a Reminder row and fires the
 * broadcast ACTION_REMINDER (package-local) carrying the reminder's fields as extras.
 */
class ReminderManager(private val context: Context, private val reminderDao: ReminderDao) : ObjectController<Reminder>(reminderDao) {

    /**
     * Sets alarm id to fire at date, replacing an alarm set before under the same id.
     */
    fun addAlarm(id: Int, title: String, message: String, date: Date, objectId: Long, type: NotificationItemType) {
        val reminder = Reminder(reminderId = id, title = title, message = message, date = date, modelObjectId = objectId, type = type.name)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP reads date as wall-clock milliseconds and wakes the device; setting a
        // matching PendingIntent replaces the alarm set before.
        alarmManager.set(AlarmManager.RTC_WAKEUP, date.time, pendingIntent(reminder))
        GlobalScope.launch(Dispatchers.IO) {
            // Deleting the id's rows before inserting leaves a single row for that id.
            reminderDao.findByReminderId(id).forEach { reminderDao.delete(it) }
            reminderDao.insert(reminder)
        }
    }

    fun removeAlarm(id: Int) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling only needs a matching PendingIntent, meaning the same request code, action
        // and package; extras are not compared, so a Reminder with just the id is enough.
        alarmManager.cancel(pendingIntent(Reminder(reminderId = id)))
        GlobalScope.launch(Dispatchers.IO) {
            reminderDao.findByReminderId(id).forEach { reminderDao.delete(it) }
        }
    }

    private fun pendingIntent(reminder: Reminder): PendingIntent {
        val intent = Intent(ACTION_REMINDER)
            .setPackage(context.packageName)
            .putExtra(EXTRA_ID, reminder.reminderId)
            .putExtra(EXTRA_TITLE, reminder.title)
            .putExtra(EXTRA_MESSAGE, reminder.message)
            .putExtra(EXTRA_OBJECT_ID, reminder.modelObjectId)
            .putExtra(EXTRA_TYPE, reminder.type)
        // FLAG_UPDATE_CURRENT puts the new extras into a matching PendingIntent that already
        // exists.
        return PendingIntent.getBroadcast(
            context, reminder.reminderId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        const val ACTION_REMINDER = "com.dorsafen.goalswizard.REMINDER"
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_MESSAGE = "message"
        const val EXTRA_OBJECT_ID = "objectId"
        const val EXTRA_TYPE = "type"
    }
}
