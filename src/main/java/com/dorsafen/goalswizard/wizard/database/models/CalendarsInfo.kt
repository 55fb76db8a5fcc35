package com.dorsafen.goalswizard.wizard.database.models

/** A Google calendar the user turned sync on or off for (saved as JSON in the preferences). */
data class CalendarsInfo(
    val boolean: Boolean,
    val id: Long,
    val calendarId: String?
)
