// Stand-in for material-calendarview 2.x's DayViewDecorator (library not served): what
// MaterialCalendarView.addDecorator takes; decorate() is called for each shown day shouldDecorate() accepts.
package com.prolificinteractive.materialcalendarview

interface DayViewDecorator {
    fun shouldDecorate(day: CalendarDay): Boolean

    fun decorate(view: DayViewFacade)
}
