package com.dorsafen.goalswizard.wizardenums

/** How the app syncs with the Google calendars. */
enum class CalendarsSyncState {
    Import, ImportExport
}
