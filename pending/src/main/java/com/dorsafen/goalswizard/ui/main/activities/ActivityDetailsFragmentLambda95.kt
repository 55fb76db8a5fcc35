package com.dorsafen.goalswizard.ui.main.activities

import android.widget.CalendarView

/**
 * Relays CalendarView day selections to the fragment's onDaySelected handler.
 */
class ActivityDetailsFragmentLambda95(val fragment : ActivityDetailsFragment) : CalendarView.OnDateChangeListener {
    /**
     * p2, p3 and p4 are year, zero-based month and day of month, in that order.
     */
    override fun onSelectedDayChange(p1: CalendarView, p2: Int, p3: Int, p4: Int): Unit = fragment.onDaySelected(p1, p2, p3, p4)
}
