// Stand-in for material-calendarview 2.x's CalendarMode (library not served): a month grid or a single week.
package com.prolificinteractive.materialcalendarview

enum class CalendarMode {
    MONTHS,
    WEEKS
}
