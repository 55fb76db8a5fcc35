package com.dorsafen.goalswizard.wizard

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The format dates are stored in as text, e.g. "03/25/2024". */
private const val DATE_FORMAT = "MM/dd/yyyy"

/** The format times of day are stored in as text, e.g. "9:05 PM". */
private const val TIME_FORMAT = "h:mm a"

private fun parse(text: String?, format: String): Date? =
    if (text.isNullOrEmpty()) null else try {
        SimpleDateFormat(format, Locale.getDefault()).parse(text)
    } catch (e: ParseException) {
        null
    }

/** This date written with the SimpleDateFormat pattern [format]. */
fun Date.toStringFormat(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)

@JvmName("formatDate")
fun toStringFormat(date: Date, format: String): String = date.toStringFormat(format)

/** A stored date text ("MM/dd/yyyy") as a date at midnight; null when it does not parse. */
fun String.toDate(): Date? = parse(this, DATE_FORMAT)

@JvmName("parseDate")
fun toDate(text: String?): Date? = parse(text, DATE_FORMAT)

/** A stored time text ("h:mm a") as that time of day on January 1, 1970; null when it does not parse. */
fun String.toTime(): Date? = parse(this, TIME_FORMAT)

@JvmName("parseTime")
fun toTime(text: String?): Date? = parse(text, TIME_FORMAT)

/** Midnight at the start of this date's day. */
fun Date.removeTime(): Date =
    Calendar.getInstance().apply {
        time = this@removeTime
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

@JvmName("removeTimeOf")
fun removeTime(date: Date?): Date? = date?.removeTime()

private fun Date.dayOffsetFromToday(): Long {
    val day = removeTime().time
    val today = Date().removeTime().time
    return Math.round((day - today) / 86_400_000.0)
}

fun Date.isToday(): Boolean = dayOffsetFromToday() == 0L

@JvmName("isTodayDate")
fun isToday(date: Date?): Boolean = date?.isToday() ?: false

fun isYesterday(date: Date?): Boolean = date?.let { it.dayOffsetFromToday() == -1L } ?: false

/** A day after today. */
fun isFuture(date: Date?): Boolean = date?.let { it.dayOffsetFromToday() > 0 } ?: false
