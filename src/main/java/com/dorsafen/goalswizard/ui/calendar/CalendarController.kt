package com.dorsafen.goalswizard.ui.calendar

import com.dorsafen.goalswizard.wizard.database.models.Task

/** Told when an activity of the calendar is tapped. */
interface EventItemClickListener {
    fun onEventItemClick(task: Task)
}

/** A day column that follows the calendar's shared scroll position. */
interface ScrollPositionListener {
    fun updateScroll(position: Int)
}

/**
 * The calendar screen's shared state: the listener for taps on activities, and one vertical scroll position that
 * every day column follows.
 */
object CalendarController {

    var eventItemClickListener: EventItemClickListener? = null
        private set
    private val scrollListeners = mutableListOf<ScrollPositionListener>()
    private var scrollPosition = 0

    fun setEventItemClickListener(listener: EventItemClickListener) {
        eventItemClickListener = listener
    }

    fun removeEventItemClickListener() {
        eventItemClickListener = null
    }

    fun addScrollListener(listener: ScrollPositionListener) {
        scrollListeners.add(listener)
    }

    fun removeScrollListener(listener: ScrollPositionListener) {
        scrollListeners.remove(listener)
    }

    fun getScrollPosition(): Long = scrollPosition.toLong()

    /** A column scrolled: the others follow. */
    fun updateScroll(position: Int) {
        if (position == scrollPosition) return
        scrollPosition = position
        scrollListeners.toList().forEach { it.updateScroll(position) }
    }

    /** A page of days opens at the top. */
    fun setBeginScroll() {
        scrollPosition = 0
    }
}
