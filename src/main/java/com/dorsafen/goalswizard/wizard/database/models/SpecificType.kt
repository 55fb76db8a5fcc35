package com.dorsafen.goalswizard.wizard.database.models

/** What a "specific days" repetition counts. */
enum class SpecificType {
    Day, Weekday, WeekendDay, WeekOfMonth
}
