package com.dorsafen.goalswizard.ui.calendar

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/** Times as the calendar pages show them. */
object TimeUtils {

    /** The time of day of time (ms), in the device's 12- or 24-hour format. */
    fun getDayViewTimeString(context: Context, time: Long): String =
        DateFormat.getTimeFormat(context).format(Date(time))
}
