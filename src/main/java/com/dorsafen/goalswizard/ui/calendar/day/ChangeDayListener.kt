package com.dorsafen.goalswizard.ui.calendar.day

/** Told which day of the day header was tapped: its place in the day list and its time. */
interface ChangeDayListener {
    fun onDayPosition(position: Int, dateTime: Long)
}
