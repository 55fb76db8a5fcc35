package com.dorsafen.goalswizard.ui

/**
 * Told each time the clock moves on (every minute, and when the time or time zone is changed).
 */
interface UpdateTimeLineListener {
    fun onUpdateTimeLine()
}

/**
 * The screens that follow the clock (today's time line, a new day's stats) register here while
 * they show; the activity's clock receiver calls updateTimeLine.
 */
object TimeLineController {
    private val listeners = mutableListOf<UpdateTimeLineListener>()

    fun addTimeLineListener(listener: UpdateTimeLineListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeTimeChangeListener(listener: UpdateTimeLineListener) {
        listeners.remove(listener)
    }

    fun updateTimeLine() {
        listeners.toList().forEach { it.onUpdateTimeLine() }
    }
}
