package com.dorsafen.goalswizard.ui.main.activities

import android.widget.CalendarView

// D8 desugaring generated class: adapts lambda13(Landroid/widget/CalendarView;III)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/CalendarView$OnDateChangeListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda13(@JvmField val fragment: ActivityDetailsFragment) : CalendarView.OnDateChangeListener {
    /**
     * CalendarView reports the month zero-based, so January arrives as 0; year, month and day are
     * forwarded without adjustment.
     */
    override fun onSelectedDayChange(calendarView: CalendarView, year: Int, month: Int, dayOfMonth: Int) {
        fragment.lambda13(calendarView, year, month, dayOfMonth)
    }
}
