package com.dorsafen.goalswizard.notification

/**
 * The kind of a local notification, carried by the alarm ReminderManager sets.
 */
enum class NotificationItemType {
    TASK_TIME_UP,
    TASK_OCCURRENCE_TIME_UP,
    TASK_REMINDER,
    TASK_OCCURRENCE_REMINDER,
    GOAL_REMINDER,
    USE_APP_REMINDER
}
