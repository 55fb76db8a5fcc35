// Stand-in for material-calendarview 2.x's OnDateSelectedListener (library not served): told when the user taps a
// day of MaterialCalendarView.
package com.prolificinteractive.materialcalendarview

fun interface OnDateSelectedListener {
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}
