/*
 * Styles the cell of the current day with bold text in the decor colour.
 */
package com.dorsafen.goalswizard.ui.calendar.weekmonth.month

import android.content.Context
import android.graphics.Typeface
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import com.dorsafen.goalswizard.R

/** Marks today in the month calendar: its number in bold, in the decoration colour. */
class TodayDecorator(private val context: Context) : DayViewDecorator {

    /**
     * Compares against today at the time of each check, so which cell matches depends on when the
     * calendar asks.
     */
    override fun shouldDecorate(day: CalendarDay): Boolean = day == CalendarDay.today()

    override fun decorate(view: DayViewFacade) {
        // Two spans go on the day label: bold weight, then the decor colour from resources.
        view.addSpan(StyleSpan(Typeface.BOLD))
        view.addSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.decor_color)))
    }
}
