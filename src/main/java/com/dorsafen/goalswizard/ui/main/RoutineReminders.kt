/*
 * For each recurring task with reminders on, the occurrences of today and of tomorrow are worked
 * out from the stored occurrences, and each one not completed and not switched off gets a
 * reminder. The reminder id is the hash of "routine", the task's objectId and the day's time in
 * milliseconds, so another run for the same task and day gives the same id.
 */
package com.dorsafen.goalswizard.ui.main

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.notification.NotificationItemType
import com.dorsafen.goalswizard.wizard.at
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.setReminder
import com.dorsafen.goalswizard.wizard.toTime
import java.util.Date

/** Sets the reminders of the recurring activities' occurrences of today and tomorrow. */
suspend fun checkRoutineRemindersAsync() {
    // Only a safeReminderEnabled that is exactly true counts; null counts as off.
    val recurring = Task.get().await().filter { it.isRecurring && it.safeReminderEnabled == true }
    if (recurring.isEmpty()) return
    val stored = TaskOccurrence.get().await()
    val today = Date().removeTime()
    listOf(today, today.addDays(1)).forEach { day ->
        recurring.occurrencesWithRecurringActivities(stored, day).forEach { occurrence ->
            if (occurrence.status == "Completed" || occurrence.reminderEnabled == false) return@forEach
            val task = occurrence.task ?: return@forEach
            // The occurrence's own time wins over the task's time; a null from at() skips the
            // occurrence.
            val start = at(day, occurrence.time ?: toTime(task.safeTime)) ?: return@forEach
            // An occurrence whose reminderEnabled is true uses its own interval; a null one falls
            // back to the task's interval.
            val interval = if (occurrence.reminderEnabled == true) occurrence.reminderInterval else task.safeReminderInterval
            setReminder(
                "routine${task.objectId}-${day.time}".hashCode(), task.name, start, interval, task.objectId,
                NotificationItemType.TASK_OCCURRENCE_REMINDER
            )
        }
    }
}
