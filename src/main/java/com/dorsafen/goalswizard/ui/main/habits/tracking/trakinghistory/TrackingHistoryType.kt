package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

/** The layout of a tracking row: 7 days, 31 days or 13 months. */
enum class TrackingHistoryType {
    Week,
    Month,
    Year
}
