package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

/** The answer of the today's value dialog of the tracking history. */
interface TrackingHistoryTodayChangeListener {
    fun onSave(newValue: Double)
    fun onCancel()
}
