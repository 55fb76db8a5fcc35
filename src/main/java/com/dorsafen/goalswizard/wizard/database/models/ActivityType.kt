package com.dorsafen.goalswizard.wizard.database.models

/** The kind of a task. */
enum class ActivityType {
    Activity, Routine, Habit
}
