package com.dorsafen.goalswizard.wizard.database.models

/**
 * A calendar of the device's Google account: its row id, name, colour (as a number in text, "" for
 * none), access level (as the calendar provider gives it) and the Google calendar id.
 */
data class CalendarsInstance(
    val id: Long,
    val name: String?,
    val color: String,
    val accessLvl: String,
    val calendarId: String?
)
