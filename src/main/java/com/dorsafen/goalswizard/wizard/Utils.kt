package com.dorsafen.goalswizard.wizard

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.WindowManager
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

private fun format(value: Double, pattern: String): String =
    DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(value)

/** At most two decimals and no trailing zeros, with a dot: 2.50 gives "2.5", 3.0 gives "3". */
fun Double.decimal(): String = format(this, "0.##")

@JvmName("decimalOf")
fun decimal(value: Double): String = value.decimal()

/** A tracked habit value with at most one decimal: 2.55 gives "2.6", 3.0 gives "3". */
fun Double.decimalTrackHabit(): String = format(this, "0.#")

@JvmName("decimalTrackHabitOf")
fun decimalTrackHabit(value: Double): String = value.decimalTrackHabit()

/** Rounded to a whole number: 2.6 gives "3". */
fun noDecimal(value: Double): String = format(value, "0")

/** A duration in minutes as "1 d 2 h 30 min", leaving out parts that are 0; "" for no duration. */
fun getFromIntDuration(minutes: Int): String {
    if (minutes <= 0) return ""
    val days = minutes / (24 * 60)
    val hours = minutes % (24 * 60) / 60
    val mins = minutes % 60
    return listOfNotNull(
        if (days > 0) "$days d" else null,
        if (hours > 0) "$hours h" else null,
        if (mins > 0) "$mins min" else null
    ).joinToString(" ")
}

/** Seconds in a clock text "h:mm:ss", "mm:ss" or "ss", e.g. "01:02:05" gives 3725. */
fun String.getSecond(): Int =
    split(":").fold(0) { total, part -> total * 60 + (part.trim().toIntOrNull() ?: 0) }

/** Time spent in seconds, short: "1h 5m", "12m", "40s"; "" for none. */
fun getTimeSpentTimeLogShort(seconds: Double): String {
    val total = seconds.toLong()
    if (total <= 0) return ""
    val hours = total / 3600
    val minutes = total % 3600 / 60
    return when {
        hours > 0 && minutes > 0 -> "${hours}h ${minutes}m"
        hours > 0 -> "${hours}h"
        minutes > 0 -> "${minutes}m"
        else -> "${total}s"
    }
}

/** Seconds as a clock text: "4:05" under an hour, "1:04:05" from an hour on. */
fun getTodayItemStartActivityTimeString(seconds: Int): String {
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    val secs = seconds % 60
    return if (hours > 0) String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
    else String.format(Locale.US, "%d:%02d", minutes, secs)
}

/** Whether the device shows times in 24-hour form. */
fun Context.is24HourFormat(): Boolean = DateFormat.is24HourFormat(this)

/** Whether the text holds HTML tags, e.g. notes written in the rich editor. */
fun String.isHTML(): Boolean = Regex("<[a-zA-Z/][^>]*>").containsMatchIn(this)

/** [dp] density-independent pixels in pixels on this device. */
fun convertDpToPixel(dp: Float, context: Context): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

@JvmName("dpToPixel")
fun Float.convertDpToPixel(context: Context): Float = convertDpToPixel(this, context)

/** The size of the display in pixels. */
@Suppress("DEPRECATION")
fun getDisplaySize(context: Context): Point {
    val size = Point()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).currentWindowMetrics.bounds
        size.set(bounds.width(), bounds.height())
    } else {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getSize(size)
    }
    return size
}

/** The app's version name, e.g. "3.2.1"; "" when unknown. */
fun Context.getVersionName(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

@JvmName("versionNameOf")
fun getVersionName(context: Context): String = context.getVersionName()

/** The app's version code. */
@Suppress("DEPRECATION")
fun Context.getVersionCode(): Int {
    val info = packageManager.getPackageInfo(packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
}
