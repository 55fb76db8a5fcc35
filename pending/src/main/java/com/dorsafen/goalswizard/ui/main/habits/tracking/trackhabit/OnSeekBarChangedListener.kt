package com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit

/**
 * Told by a CircleSeekBar when its value changes: the points of the current lap and the count of
 * full laps.
 */
interface OnSeekBarChangedListener {
    fun onPointsChanged(circleSeekBar: CircleSeekBar, points: Double, circle: Long)
}
