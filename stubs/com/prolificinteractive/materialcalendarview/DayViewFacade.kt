// Stand-in for material-calendarview 2.x's DayViewFacade (library not served): what a DayViewDecorator may change
// on a day cell of MaterialCalendarView.
package com.prolificinteractive.materialcalendarview

import android.graphics.drawable.Drawable

class DayViewFacade internal constructor() {

    internal val spans = mutableListOf<Any>()

    internal var backgroundDrawable: Drawable? = null

    /** A text span (e.g. a colour, style or spans.DotSpan) laid over the day's number. */
    fun addSpan(span: Any) {
        spans.add(span)
    }

    fun setBackgroundDrawable(drawable: Drawable) {
        backgroundDrawable = drawable
    }
}
