package com.dorsafen.goalswizard.wizard.database.models

/** Orders weekdays given as 1 (Monday) to 7 (Sunday). */
object ComparableWeekDayInt : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = a.compareTo(b)
}
