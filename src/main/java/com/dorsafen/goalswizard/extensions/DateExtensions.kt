package com.dorsafen.goalswizard.extensions

import android.content.Context
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private fun Date.add(field: Int, amount: Int): Date =
    Calendar.getInstance().apply {
        time = this@add
        add(field, amount)
    }.time

private fun Date.get(field: Int): Int = Calendar.getInstance().apply { time = this@get }.get(field)

fun Date.addYears(years: Int): Date = add(Calendar.YEAR, years)

fun Date.addMonths(months: Int): Date = add(Calendar.MONTH, months)

fun Date.addDays(days: Int): Date = add(Calendar.DAY_OF_MONTH, days)

fun Date.addHours(hours: Int): Date = add(Calendar.HOUR_OF_DAY, hours)

fun Date.addMinutes(minutes: Int): Date = add(Calendar.MINUTE, minutes)

fun Date.addSeconds(seconds: Int): Date = add(Calendar.SECOND, seconds)

fun Date.addMilliseconds(milliseconds: Int): Date = add(Calendar.MILLISECOND, milliseconds)

/** Year, e.g. 2024. */
fun Date.year(): Int = get(Calendar.YEAR)

/** Month of the year from 1 (January) to 12. */
fun Date.month(): Int = get(Calendar.MONTH) + 1

/** Day of the month from 1. */
fun Date.day(): Int = get(Calendar.DAY_OF_MONTH)

@JvmName("yearOf")
fun year(date: Date): Int = date.year()

@JvmName("monthOf")
fun month(date: Date): Int = date.month()

@JvmName("dayOf")
fun day(date: Date): Int = date.day()

fun Date.getYears(): Int = get(Calendar.YEAR)

/** Month of the year from 0 (January) to 11, as Calendar counts. */
fun Date.getMonthOfYear(): Int = get(Calendar.MONTH)

fun Date.getDayOfMonth(): Int = get(Calendar.DAY_OF_MONTH)

val Date.dayOfYear: Int
    get() = get(Calendar.DAY_OF_YEAR)

@JvmName("dayOfYearOf")
fun Date.getDayOfYear(): Int = dayOfYear

fun Date.getHourOfDay(): Int = get(Calendar.HOUR_OF_DAY)

/** Minutes since midnight, e.g. 13:30 gives 810. */
fun Date.getMinutesOfDay(): Int = get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)

/** Hour of the day, 0 to 23. */
val Date.h: Int
    get() = get(Calendar.HOUR_OF_DAY)

/** Minute of the hour. */
val Date.m: Int
    get() = get(Calendar.MINUTE)

@JvmName("hourOf")
fun Date.getH(): Int = h

@JvmName("minuteOf")
fun Date.getM(): Int = m

@JvmName("hOf")
fun getH(date: Date): Int = date.h

@JvmName("mOf")
fun getM(date: Date): Int = date.m

/** Whole days from this date to [date] by the clock, so a clock change does not take one off; negative when [date] is earlier. */
fun Date.getDaysBetween(date: Date): Long = TimeZone.getDefault().let { zone ->
    TimeUnit.DAYS.convert(date.time + zone.getOffset(date.time) - time - zone.getOffset(time), TimeUnit.MILLISECONDS)
}

/** Before noon. */
fun Date.isMorning(): Boolean = h < 12

/** From noon to 18:00. */
fun Date.isAfternoon(): Boolean = h in 12..17

/** From 18:00 to midnight. */
fun Date.isEvening(): Boolean = h >= 18

/** The calendar of this date; a null date gives the current time. */
fun Date?.toCalendar(): Calendar = Calendar.getInstance().apply { this@toCalendar?.let { time = it } }

@JvmName("calendarOf")
fun toCalendar(date: Date?): Calendar = date.toCalendar()

/** The date at midnight of the given day; [month] counts from 0, as DatePicker gives it. */
fun toDate(year: Int, month: Int, dayOfMonth: Int): Date =
    Calendar.getInstance().apply {
        clear()
        set(year, month, dayOfMonth)
    }.time

/**
 * A time of day on January 1, 1970, as the app's time strings parse ("h:mm a"), so that
 * toTime(hour, minute).toTimeString().toTime() gives the same date back.
 */
fun toTime(hour: Int, minute: Int): Date =
    Calendar.getInstance().apply {
        clear()
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.time

@JvmName("timeOf")
fun Int.toTime(minute: Int): Date = toTime(this, minute)

/** The time of day as the app stores it, e.g. "9:05 PM". */
fun Date.toTimeString(): String = SimpleDateFormat("h:mm a", Locale.getDefault()).format(this)

/** The time of day as the device shows it: "21:05" with the 24-hour setting, else "9:05 PM". */
fun Date.toDisplayTimeString(context: Context): String =
    SimpleDateFormat(if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a", Locale.getDefault())
        .format(this)

/** Whole days in a duration given in minutes. */
fun getDays(minutes: Int): Int = minutes / (24 * 60)

/** Hours left over after whole days in a duration given in minutes, 0 to 23. */
fun Int.getHours(): Int = this % (24 * 60) / 60

/** Minutes left over after whole hours in a duration given in minutes, 0 to 59. */
fun Int.getMinutes(): Int = this % 60

@JvmName("hoursOf")
fun getHours(minutes: Int): Int = minutes.getHours()

@JvmName("minutesOf")
fun getMinutes(minutes: Int): Int = minutes.getMinutes()
