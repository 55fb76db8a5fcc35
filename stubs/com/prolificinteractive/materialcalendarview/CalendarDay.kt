// Stand-in for material-calendarview 2.x's CalendarDay (library not served): a day with a 1-based month.
package com.prolificinteractive.materialcalendarview

import org.threeten.bp.LocalDate
import java.util.Calendar

class CalendarDay private constructor(val date: LocalDate) {

    val year: Int get() = date.year

    /** 1 (January) to 12 (December). */
    val month: Int get() = date.monthValue

    val day: Int get() = date.dayOfMonth

    override fun equals(other: Any?): Boolean = other is CalendarDay && other.date == date

    override fun hashCode(): Int = date.hashCode()

    companion object {
        /** month is 1-based. */
        @JvmStatic
        fun from(year: Int, month: Int, day: Int): CalendarDay = CalendarDay(LocalDate.of(year, month, day))

        internal fun from(date: LocalDate): CalendarDay = CalendarDay(date)

        /** Today in the device's time zone (read through java.util.Calendar, which needs no zone data); for decorators. */
        @JvmStatic
        fun today(): CalendarDay {
            val calendar = Calendar.getInstance()
            return from(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        }
    }
}
