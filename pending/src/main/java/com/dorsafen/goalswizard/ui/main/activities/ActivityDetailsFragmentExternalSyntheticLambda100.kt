/*
 * Relays CalendarView day changes to onCalendarDateChanged with the held fragment and the calendar
 * itself.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.CalendarView

class ActivityDetailsFragmentExternalSyntheticLambda100(val fragment: ActivityDetailsFragment) : CalendarView.OnDateChangeListener {

    /**
     * CalendarView gives month zero-based, so January is 0, and it passes through unconverted.
     */
    override fun onSelectedDayChange(calendarView: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        ActivityDetailsFragment.onCalendarDateChanged(fragment, calendarView, year, month, dayOfMonth)
    }
}
