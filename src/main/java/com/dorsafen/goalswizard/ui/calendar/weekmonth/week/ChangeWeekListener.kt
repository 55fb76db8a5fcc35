package com.dorsafen.goalswizard.ui.calendar.weekmonth.week

/** Told which day of the week header was tapped: its place in the day list. */
interface ChangeWeekListener {
    fun onDayPosition(position: Int)
}
