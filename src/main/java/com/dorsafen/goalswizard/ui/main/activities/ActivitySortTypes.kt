package com.dorsafen.goalswizard.ui.main.activities

/**
 * Orders of the to-do list (display options): newest date first, oldest first, or the user's own.
 */
enum class ActivitySortTypes {
    Newest,
    Oldest,
    Custom
}

/**
 * Orders of the routines list (display options): by time of day, by day, or the user's own.
 */
enum class RecurringActivitySortTypes {
    Time,
    Day,
    Custom
}
