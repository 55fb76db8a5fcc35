package com.dorsafen.goalswizard.ui.calendar

/**
 * What the calendar pages share: the vertical scroll position of the day columns (every
 * DayScrollView follows the one being scrolled) and the listener told when an event is tapped.
 */
object CalendarController {

    private val scrollListeners = mutableListOf<ScrollPositionListener>()
    private var scrollPosition = 0

    private var clickListener: EventItemClickListener? = null

    /** Told when an event of the calendar pages is tapped. */
    val eventItemClickListener: EventItemClickListener?
        get() = clickListener

    fun addScrollListener(listener: ScrollPositionListener) {
        scrollListeners.add(listener)
    }

    fun removeScrollListener(listener: ScrollPositionListener) {
        scrollListeners.remove(listener)
    }

    fun getScrollPosition(): Long = scrollPosition.toLong()

    /** A column scrolled to position: the others follow (a position already shared is not sent again). */
    fun updateScroll(position: Int) {
        if (position == scrollPosition) return
        scrollPosition = position
        scrollListeners.toList().forEach { it.updateScroll(position) }
    }

    /** A page opens at the beginning of the day. */
    fun setBeginScroll() {
        scrollPosition = 0
        scrollListeners.toList().forEach { it.updateScroll(0) }
    }

    fun setEventItemClickListener(listener: EventItemClickListener) {
        clickListener = listener
    }

    fun removeEventItemClickListener() {
        clickListener = null
    }
}
