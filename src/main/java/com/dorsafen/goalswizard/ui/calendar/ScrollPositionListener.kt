package com.dorsafen.goalswizard.ui.calendar

/** A day column that follows the shared scroll position (CalendarController). */
interface ScrollPositionListener {
    fun updateScroll(position: Int)
}
