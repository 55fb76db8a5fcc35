/*
 * Collects UI and data helpers shared across screens: span builders that style a whole text, one
 * substring or only its digit or non-digit characters; dialog, keyboard, camera, popup and
 * search-field helpers; time math for tasks and occurrences; goal statistics; and the field
 * bookkeeping for calendar sync. The timing helpers are chained: dateTime adds a date's millis to
 * a stored time's millis, begin shifts that sum by timeZoneMillis and checkTimeHoursDifference,
 * and end and durationTime build on begin, while the sort helpers order by dateTime. For goal
 * statistics, getAllDatesForGoal builds an ascending day list, statsForDates turns progress
 * entries into one value per day, and createLineChart or createTabChildLayout draw those values.
 * For calendar sync, updateCalendarEvent stores a snapshot of both sides, which
 * calendarEventIsChanged and localTaskIsNotChanged later compare against.
 */
package com.dorsafen.goalswizard.ui

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SearchView
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.db.williamchart.data.AxisType
import com.db.williamchart.view.LineChartView
import com.google.android.material.card.MaterialCardView
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.extensions.addHours
import com.dorsafen.goalswizard.extensions.h
import com.dorsafen.goalswizard.extensions.m
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.ui.main.activities.ActivitySortTypes
import com.dorsafen.goalswizard.ui.main.activities.RecurringActivitySortTypes
import com.dorsafen.goalswizard.ui.main.utils.ChipItemState
import com.dorsafen.goalswizard.utils.CustomTypefaceSpan
import com.dorsafen.goalswizard.utils.ThemeManager
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.ComparableWeekDayInt
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.comparisons.compareValues
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Colours the whole string with one span; with SPAN_EXCLUSIVE_INCLUSIVE, text later appended at
 * the end of the returned builder takes the colour too.
 */
fun String.setColor(color: Int): SpannableStringBuilder{
    val sb = SpannableStringBuilder(this)
    sb.setSpan(ForegroundColorSpan(color), 0, sb.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    return sb
}



/**
 * Gives the first place where this text appears inside text the typeface, through the CharSequence
 * setTextAppearance overload with no colour; for example "Goal" inside "My Goal list" styles
 * indices 3 until 7. When this text is not found, or anything throws, text comes back without a
 * new span.
 */
fun CharSequence.setTextFont(typeface: Typeface?, text: CharSequence): CharSequence{
    try {
        // indexOf gives -1 when absent, so end is only used on the branch where start is valid.
        val start = text.toString().indexOf(this.toString())
        val end = start + this.toString().length

        return if (start != -1)
            text.setTextAppearance(typeface, null, start, end)
        else
            text
    } catch (ex: Exception){
        ex.printStackTrace()
    }
    return text
}

/**
 * Puts a typeface span and/or a colour span over start until end; a null argument skips that span,
 * so with both null the result carries no new span. Defaults cover the whole string, and a range
 * outside the text makes setSpan throw.
 */
fun String.setTextAppearance(typeface: Typeface? = null, integer: Int? = null, start: Int = 0, end: Int = length): CharSequence{
    val ssb = SpannableStringBuilder(this)
    if (typeface != null){
        // The family name passed is empty; the Typeface object itself carries the font to draw
        // with.
        val textFont = CustomTypefaceSpan("", typeface)
        ssb.setSpan(textFont, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    }
    if (integer != null){
        val colorForegroundSpan = ForegroundColorSpan(integer)
        ssb.setSpan(colorForegroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    }
    return ssb
}

/**
 * Same as the String overload, for any CharSequence; copying into a SpannableStringBuilder keeps
 * spans already on this, so styles stack on earlier ones.
 */
fun CharSequence.setTextAppearance(typeface: Typeface? = null, integer: Int? = null, start: Int = 0, end: Int = length): CharSequence{
    val ssb = SpannableStringBuilder(this)
    if (typeface != null){
        val textFont = CustomTypefaceSpan("", typeface)
        ssb.setSpan(textFont, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    }
    if (integer != null){
        val colorForegroundSpan = ForegroundColorSpan(integer)
        ssb.setSpan(colorForegroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    }
    return ssb
}

/**
 * The whole text with a font, a colour, bold and underline as asked (the goal rows' form).
 */
fun setTextAppearance(text: CharSequence, typeface: Typeface? = null, integer: Int? = null, isBold: Boolean = false,
                      color: Int? = null, isUnderLine: Boolean = false): CharSequence {
    // When both integer and color are given, integer wins through the elvis; bold and underline
    // then span the full text on top of the font and colour.
    val ssb = SpannableStringBuilder(text.setTextAppearance(typeface, integer ?: color, 0, text.length))
    if (isBold) ssb.setSpan(android.text.style.StyleSpan(Typeface.BOLD), 0, text.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    if (isUnderLine) ssb.setSpan(android.text.style.UnderlineSpan(), 0, text.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
    return ssb
}

/**
 * Walks every character and styles each one whose isDigit() equals digit, one single-character
 * span per match; newPos always equals index. Example: "12 min" with digit = true styles indices 0
 * and 1, with digit = false styles the space and "min".
 */
fun CharSequence.setTextAppearance(typeface: Typeface? = null, integer: Int? = null, digit: Boolean = false): CharSequence{
    val ssb = SpannableStringBuilder(this)

    var newPos = 0
    for (index in 0 until this.length) {
        val end = newPos+1
        if ( this[index].isDigit() == digit ){
            if (typeface != null){
                val textFont = CustomTypefaceSpan("", typeface)
                ssb.setSpan(textFont, newPos, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
            if (integer != null){
                val colorForegroundSpan = ForegroundColorSpan(integer)
                ssb.setSpan(colorForegroundSpan, newPos, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            }
        }
        newPos = end
    }

    return ssb
}

/**
 * Compares the down event's rawX with this view's right edge minus each non-null compound
 * drawable's width, in the left, top, right, bottom order that compoundDrawables returns. On a hit
 * it calls listener and consumes the event; every other event returns false, so normal EditText
 * touch handling still runs.
 */
fun EditText.setOnDrawableClickListener(listener : (() -> Unit)) {
    this.setOnTouchListener { _, event ->
        if (event.action == MotionEvent.ACTION_DOWN) {
            for (i in 0 until this.compoundDrawables.size) {
                if (this.compoundDrawables[i] != null
                    && event.rawX.toInt()  >= (this.right - this.compoundDrawables[i].bounds.width())) {
                    listener()
                    return@setOnTouchListener true
                }
            }
        }
        return@setOnTouchListener false
    }
}

/**
 * Saves the answered questions as one diary entry on GlobalScope and returns the Job so callers
 * can wait for it. The subject is subjectTag followed by today's date in parentheses, so a second
 * call with the same tag on the same day finds that row and overwrites it instead of adding one.
 * Each answered question adds its text, each non-blank value on its own line, and a blank line:
 * "Why?" with value "Because" adds "Why?\nBecause\n\n". Questions with no non-blank value are left
 * out.
 */
fun Diary.Companion.saveFromQuestionAnswer(subjectTag: String, questionAnswerList: List<QuestionAnswer>): Job{
    return GlobalScope.launch {
        val time = Calendar.getInstance().time
        val messageSubjectDate = toStringFormat(time, "MMM dd, yyyy")
        val messageDate = toStringFormat(time, "MM/dd/yyyy")
        val messageTime = toStringFormat(time, "h:mm a")

        val messageSubject = "$subjectTag ($messageSubjectDate)"
        var messageBody = ""
        questionAnswerList.forEach {
            val answer = (if (!it.value.isNullOrBlank()) '\n'+it.value!! else "") +
                    (if (!it.value2.isNullOrBlank()) '\n'+it.value2!! else "") +
                    (if (!it.value3.isNullOrBlank()) '\n'+it.value3!! else "")
            if (answer.isNotBlank()) messageBody += it.question+ answer +'\n'+'\n'
        }

        if (messageSubject.isBlank()) return@launch
        // Nothing is written when no question had any non-blank value.
        if (messageBody.isBlank()) return@launch

        // The match is on the exact subject string, so it ties the row to both the tag and the
        // day.
        val foundDiary: Diary? = find(buildQuery("diary", "messageSubject = ?", arrayOf("$messageSubject")))
            .await().firstOrNull()

        (foundDiary ?: Diary()).apply {
            this.messageSubject = messageSubject
            this.messageBody = messageBody
            this.messageDate = messageDate
            this.messageTime = messageTime
        }.save().await()
    }
}

/**
 * Writes a diary row whose subject is the bare subjectTag with an empty body and the current date
 * and time. It reuses a row whose subject is the tag plus today's date, else one whose subject is
 * exactly the tag, else makes a new one. Because the subject saved is the bare tag, later calls
 * find that same row through the second query and only refresh its date and time.
 */
fun EmotionsMeter.Companion.saveFromQuestionAnswer(subjectTag: String): Job{
    return GlobalScope.launch {
        val time = Calendar.getInstance().time
        val messageSubjectDate = toStringFormat(time, "MMM dd, yyyy")
        val messageDate = toStringFormat(time, "MM/dd/yyyy")
        val messageTime = toStringFormat(time, "h:mm a")

        val messageSubject = "$subjectTag ($messageSubjectDate)"

        if (messageSubject.isBlank()) return@launch

        val foundDiary: Diary? = Diary.find(buildQuery("diary", "messageSubject = ?", arrayOf("$messageSubject")))
            .await().firstOrNull() ?: Diary.find(buildQuery("diary", "messageSubject = ?", arrayOf("$subjectTag")))
            .await().firstOrNull()
        (foundDiary ?: Diary()).apply {
            this.messageSubject = subjectTag
            this.messageBody = ""
            this.messageDate = messageDate
            this.messageTime = messageTime
        }.save().await()
    }
}

/**
 * API 23 and later use the setHour and setMinute setters; older releases only have the currentHour
 * and currentMinute properties.
 */
fun TimePicker.set(hour: Int, minute: Int){
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setHour(hour)
        setMinute(minute)
    } else {
        currentHour = hour
        currentMinute = minute
    }
}

/**
 * A single OK button with an empty handler is enough, because AlertDialog dismisses itself on any
 * button click; cancelable false means back or an outside touch cannot close it.
 */
fun showDialog(context: Context, message: String){
    val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
    builder
        .setMessage(message)
        .setPositiveButton(context.getString(R.string.ok)) { _, _ -> }
        .setCancelable(false)
    builder.create().show()
}

/**
 * Not cancelable, so the user must pick a button; the negative callback is optional and the button
 * handler only invokes it when it is set.
 */
fun showDialog(
    context: Context,
    title: String,
    message: String,
    positiveTitle: String,
    negativeTitle: String = "",
    positiveCallback: (() -> Unit),
    negativeCallback: (() -> Unit)? = null
){
    val alertDialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
    alertDialog.setCancelable(false)
    alertDialog.setTitle(title)
    alertDialog.setMessage(message)
    alertDialog.setPositiveButton(positiveTitle) { _, _ ->
        positiveCallback()
    }
    alertDialog.setNegativeButton(negativeTitle) { _, _ ->
        negativeCallback?.invoke()
    }
    alertDialog.create().show()
}

/**
 * Reports the choice through one callback: 0 for positive, 1 for negative and -1 when the dialog
 * is cancelled by back or an outside touch, which setCancelable(true) allows.
 */
fun showDialog(
    context: Context,
    title: String,
    message: String,
    positiveTitle: String,
    negativeTitle: String = "",
    callback: ((Int?) -> Unit)
){
    val alertDialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom))
    alertDialog.setCancelable(true)
    alertDialog.setTitle(title)
    alertDialog.setMessage(message)
    alertDialog.setPositiveButton(positiveTitle) { _, _ ->
        callback(0)
    }
    alertDialog.setNegativeButton(negativeTitle) { _, _ ->
        callback(1)
    }
    alertDialog.setOnCancelListener {
        callback(-1)
    }
    alertDialog.create().show()
}

/**
 * Sorts the day numbers with ComparableWeekDayInt, maps 1 to 7 to two-letter names starting from
 * Monday and joins them with ", "; any value outside 1 to 7 is dropped.
 */
fun repeatDays(values: List<Int>): String {
    val days = ArrayList<String>()
    values.sortedWith(ComparableWeekDayInt).forEach { value ->
        when(value){
            1 -> days.add("Mo")
            2 -> days.add("Tu")
            3 -> days.add("We")
            4 -> days.add("Th")
            5 -> days.add("Fr")
            6 -> days.add("Sa")
            7 -> days.add("Su")
        }
    }
    return days.joinToString(", ")
}

/**
 * Same ordering with one-letter names joined by "/"; 2 and 4 both give "T", and 6 and 7 both give
 * "S".
 */
fun repeatDaysShort(values: List<Int>): String {
    val days = ArrayList<String>()
    values.sortedWith(ComparableWeekDayInt).forEach { value ->
        when(value){
            1 -> days.add("M")
            2 -> days.add("T")
            3 -> days.add("W")
            4 -> days.add("T")
            5 -> days.add("F")
            6 -> days.add("S")
            7 -> days.add("S")
        }
    }
    return days.joinToString("/")
}

/**
 * Only 1, 2 and 3 get special suffixes; every other value, zero and negatives included, just gets
 * "th" appended, for example 4 gives "4th".
 */
fun Int.positionName(): String = when (this) {
    1 -> "1st"
    2 -> "2nd"
    3 -> "3rd"
    else -> "${this}th"
}

/**
 * 1 to 5 give ordinals and 6 gives "last"; any other value gets "st" appended to the number.
 */
fun numberName(num: Int): String = when (num) {
    1 -> "1st"
    2 -> "2nd"
    3 -> "3rd"
    4 -> "4th"
    5 -> "5th"
    6 -> "last"
    else -> "${num}st"
}

/**
 * Maps 1 to 12 to three-letter English month names; any other value gives an empty string.
 */
fun monthName(num: Int): String = when (num) {
    1 -> "Jan"
    2 -> "Feb"
    3 -> "Mar"
    4 -> "Apr"
    5 -> "May"
    6 -> "Jun"
    7 -> "Jul"
    8 -> "Aug"
    9 -> "Sep"
    10 -> "Oct"
    11 -> "Nov"
    12 -> "Dec"
    else -> ""
}

fun SearchView.init() {
    // The platform search field is looked up by resource name at runtime; when the lookup finds no
    // view, every styling call below is skipped by the safe calls.
    val searchText: EditText? = findViewById(context.resources.getIdentifier("android:id/search_src_text", null, null))
    searchText?.setHintTextColor(ContextCompat.getColor(context, R.color.edit_text_color))
    searchText?.setTextColor(ContextCompat.getColor(context, R.color.search_text_color))
    searchText?.textSize = 16f
    searchText?.typeface = ResourcesCompat.getFont(context, R.font.sf_pro_text_regular)
}

/**
 * Picks a circular drawable by thirds: up to 33, 34 to 66, and above 66. For example, 50 gives the
 * second drawable, and any negative value falls into the first.
 */
fun ProgressBar.invalidateDrawable(progress: Int) {
    this.progressDrawable = when {
        progress <= 33 -> ContextCompat.getDrawable(context, R.drawable.circular_progress_bar_1)
        progress <= 66 -> ContextCompat.getDrawable(context, R.drawable.circular_progress_bar_2)
        else -> ContextCompat.getDrawable(context, R.drawable.circular_progress_bar_3)
    }
}

/**
 * Same thresholds as invalidateDrawable, applied to the vertical bar drawables.
 */
fun ProgressBar.setDrawable(progress: Int){
    this.progressDrawable = when {
        progress <= 33 -> ContextCompat.getDrawable(context, R.drawable.progress_bar_vertical_1)
        progress <= 66 -> ContextCompat.getDrawable(context, R.drawable.progress_bar_vertical_2)
        else -> ContextCompat.getDrawable(context, R.drawable.progress_bar_vertical_3)
    }
}

@Throws(IOException::class)
fun createImageFile(context: Context): File {
    // Create an image file name
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
    // The app-specific external pictures folder; when it is null, File.createTempFile falls back
    // to the default temporary directory.
    val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile adds a unique part between prefix and suffix, so two photos taken in the same
    // second still get different files; failure surfaces as the declared IOException.
    return File.createTempFile(
        "JPEG_${timeStamp}_",
        ".jpg",
        storageDir
    )
}

/**
 * Builds, but does not start, a camera capture intent and returns it with the path of the file the
 * photo should go to. The output file and its content URI are only attached when some activity can
 * handle the intent and the file could be created; otherwise the path in the pair is null and the
 * intent carries no EXTRA_OUTPUT.
 */
fun dispatchTakePictureIntent(context: Context): Pair<Intent, String?> {
    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    var currentPhotoPath: String? = null
    takePictureIntent.resolveActivity(context.packageManager)?.also {
        // Create the File where the photo should go
        val photoFile: File? = try {
            createImageFile(context)
        } catch (ex: IOException) {
            // Error occurred while creating the File
            null
        }
        // Continue only if the File was successfully created
        photoFile?.also {
            currentPhotoPath = it.absolutePath
            // The authority is the package name plus ".provider"; it has to match the FileProvider
            // authority the app declares, or getUriForFile throws.
            val photoURI: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.provider",
                it
            )
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
        }
    }
    return Pair(takePictureIntent, currentPhotoPath)
}

fun File.toBitmap(): Bitmap {
    // ARGB_8888 keeps full colour and alpha, at four bytes per pixel.
    val bmOptions: BitmapFactory.Options = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeFile(path, bmOptions)
}

/**
 * Sum of the date's millis and the millis of the Date that toTime parses from safeTime; a missing
 * date or a missing or unparseable time each count as 0. It is the key the sort helpers use and
 * the base of begin.
 */
val Task.dateTime: Long
get() {
    val date = date?.time ?: 0L
    val time = safeTime?.run { toTime(this)?.time ?: 0L } ?: 0L
    return date + time
}

/**
 * Uses the occurrence's own time when the task has no times list; otherwise it uses the task's
 * time at index completionCount, clamped into the list. With three times, completionCount 5 picks
 * index 2 and -1 picks index 0. Without an occurrence time only the date counts.
 */
val TaskOccurrence.dateTime: Long
get() {
    val date = date?.time ?: 0L
    var time = 0L
    if (occurrenceTimeIsNotNull()) {
        time = if (task?.times.isNullOrEmpty()) {
            this.time?.time ?: 0L
        } else {
            val timesCount = task?.times?.size ?: 0
            var completionCount = completionCount

            if (completionCount <= 0) completionCount = 0
            if (completionCount >= timesCount) completionCount = timesCount - 1

            task?.times?.get(completionCount)?.run {
                toTime(this)?.time ?: 0L
            } ?: 0L
        }
    }
    return date + time
}

/**
 * Adds the default zone's raw offset to dateTime, then moves the result back by
 * checkTimeHoursDifference hours. If .h of the shifted Date is 15 and .h of safeTime is 9,
 * addHours(-6) is applied. A dateTime of 0 or less gives 0.
 */
val Task.begin: Long
get() = if (dateTime > 0) Date(dateTime+timeZoneMillis).addHours(-checkTimeHoursDifference(Date(dateTime+timeZoneMillis))).time else 0L

/**
 * Same shift as Task.begin, but the hour difference comes from the occurrence's chosen time rather
 * than safeTime.
 */
val TaskOccurrence.begin: Long
get() = if (dateTime > 0) Date(dateTime+timeZoneMillis).addHours(-checkTimeHoursDifference(Date(dateTime+timeZoneMillis))).time else 0L

/**
 * Duration is in minutes; an occurrence without a task ends at its begin.
 */
val TaskOccurrence.end: Long get() = begin + (task?.duration ?: 0) * 60000

/**
 * Adds duration minutes, converted to millis, to begin.
 */
val Task.end: Long get() = begin + duration * 60000

/**
 * Returns the duration in minutes, at least 30, capped so that begin plus duration stays within
 * one day. beginMillis is (h * 60 + m) * 60000 of begin; if beginMillis is 84,600,000 and the
 * duration is 60, the sum 88,200,000 passes the limit and the result is (86,400,000 - 84,600,000)
 * / 60000 = 30.
 */
val Task.durationTime: Int
get() {
    val res = if (duration < 30) 30 else duration
    val begin = begin
    val beginMillis = (Date(begin).h * 60 + Date(begin).m ) * 60000
    return if ( beginMillis + res * 60000 > 86399999) ((86400000 - beginMillis)/60)/1000 else res // can't be more than 24:00
}

/**
 * Sorts in place. Oldest uses ascending dateTime and every option besides Custom uses descending
 * dateTime. Custom uses orderIndex, or the negated objectId when orderIndex is -1, so unordered
 * tasks with ids 5 and 8 get keys -5 and -8 and id 8 comes first. With positive ids these keys
 * sort ahead of any non-negative orderIndex. Lists of zero or one task are left alone.
 */
fun MutableList<Task>.sortBy(sortOption: ActivitySortTypes) {
    when(sortOption){
        ActivitySortTypes.Oldest -> if (size > 1) sortWith(Comparator { o1, o2 -> compareValues(o1.dateTime, o2.dateTime)})
        ActivitySortTypes.Custom -> if (size > 1) sortWith(Comparator { o1, o2 -> compareValues(if (o1.orderIndex != -1L) o1.orderIndex else -o1.objectId, if (o2.orderIndex != -1L) o2.orderIndex else -o2.objectId)})
        else -> if (size > 1) sortWith(Comparator { o1, o2 -> compareValues(o2.dateTime, o1.dateTime)})
    }
}

/**
 * Same three keys as sortBy, but returns a new sorted list and leaves the receiver unchanged.
 */
fun List<Task>.sortedBy(sortOption: ActivitySortTypes): List<Task> = when(sortOption){
    ActivitySortTypes.Oldest -> sortedWith(Comparator { o1, o2 -> compareValues(o1.dateTime, o2.dateTime)})
    ActivitySortTypes.Custom -> sortedWith(Comparator { o1, o2 -> compareValues(if (o1.orderIndex != -1L) o1.orderIndex else -o1.objectId, if (o2.orderIndex != -1L) o2.orderIndex else -o2.objectId)})
    else -> sortedWith(Comparator { o1, o2 -> compareValues(o2.dateTime, o1.dateTime)})
}

/**
 * Sorts in place. Day uses descending dateTime, and Custom uses the same orderIndex or negated
 * objectId key as sortBy. Every other option uses ascending dateTime, with tasks whose safeTime is
 * null or empty given Long.MAX_VALUE, so untimed tasks go last.
 */
fun MutableList<Task>.recurringSortBy(sortOption: RecurringActivitySortTypes) {
    when(sortOption){
        RecurringActivitySortTypes.Day -> sortWith(Comparator { o1, o2 -> compareValues(o2.dateTime, o1.dateTime)})
        RecurringActivitySortTypes.Custom -> if (size > 1) sortWith(Comparator { o1, o2 -> compareValues(if (o1.orderIndex != -1L) o1.orderIndex else -o1.objectId, if (o2.orderIndex != -1L) o2.orderIndex else -o2.objectId)})
        else -> sortWith(Comparator { o1, o2 ->
            val o1Value = if (o1.safeTime.isNullOrEmpty()) Long.MAX_VALUE else o1.dateTime
            val o2Value = if (o2.safeTime.isNullOrEmpty()) Long.MAX_VALUE else o2.dateTime
            compareValues(o1Value, o2Value)
        })
    }
}

/**
 * Returns a new list. Day sorts by ascending dateTime, Custom by the orderIndex or negated
 * objectId key, and every other option by descending dateTime.
 */
fun List<Task>.recurringSortedBy(sortOption: RecurringActivitySortTypes): List<Task> = when(sortOption){
    RecurringActivitySortTypes.Day -> sortedWith(Comparator { o1, o2 -> compareValues(o1.dateTime, o2.dateTime)})
    RecurringActivitySortTypes.Custom -> sortedWith(Comparator { o1, o2 -> compareValues(if (o1.orderIndex != -1L) o1.orderIndex else -o1.objectId, if (o2.orderIndex != -1L) o2.orderIndex else -o2.objectId)})
    else -> sortedWith(Comparator { o1, o2 -> compareValues(o2.dateTime, o1.dateTime)})
}

/**
 * Read fresh on every access, so a change of the default zone shows on the next read; a raw offset
 * does not include daylight saving.
 */
val timeZoneMillis: Int
get() = TimeZone.getDefault().rawOffset

/**
 * Chooses the occurrence's time the same way dateTime does: its own time when the task has no
 * times list, else the times entry at completionCount clamped into the list. It returns date.h
 * minus that time's .h, subtracting 0 when no time can be parsed, and returns 0 when the
 * occurrence has no time at all.
 */
fun TaskOccurrence.checkTimeHoursDifference(date: Date): Int {
    return if (occurrenceTimeIsNotNull()) {
        val timesCount = task?.times?.size ?: 0

        val occurrenceTime = if (task?.times.isNullOrEmpty()) {
            time
        } else {
            (if (completionCount <= 0) task?.times?.get(0) else if (completionCount >= timesCount) task?.times?.get(timesCount-1) else task?.times?.get(completionCount))?.let { toTime(it) }
        }

        val occurrenceHour =  occurrenceTime?.h ?: 0

        date.h - occurrenceHour
    } else {
        0
    }
}

/**
 * date.h minus the .h of the parsed safeTime; a missing or unparseable safeTime subtracts 0.
 */
fun Task.checkTimeHoursDifference(date: Date) = date.h - (safeTime?.let { toTime(it)?.h } ?: 0)

/**
 * Chooses the label by priority: the task's times entry at the clamped completionCount, then the
 * occurrence's own time, then "All Day", then the task's first day part, else an empty string.
 * Both time branches return "" when context is null. For example, two times with completionCount 1
 * show the second entry.
 */
fun TaskOccurrence.getOccurrenceTime(context: Context?): String {
    return when {
        !(task?.times.isNullOrEmpty()) -> {
            val timesCount = task?.times?.size ?: 0

            if (context == null) return ""
            val occurrenceTime = if (completionCount <= 0) task?.times?.get(0) else if (completionCount >= timesCount) task?.times?.get(timesCount-1) else task?.times?.get(completionCount)
            occurrenceTime?.let { toTime(it) }?.toDisplayTimeString(context) ?: ""
        }
        time != null -> time?.toDisplayTimeString(context ?: return "") ?: ""
        isAllDayActivity() -> "All Day"
        task?.dayParts.isNullOrEmpty() -> ""
        else -> task?.dayParts?.first() ?: ""
    }
}

val View.positionOnScreen: Pair<Int, Int>
get() {
    val location = IntArray(2)
    // getLocationOnScreen fills index 0 with x and index 1 with y in screen coordinates.
    getLocationOnScreen(location)
    return Pair(location[0], location[1])
}

/**
 * Animates the card's height over 200 ms between the top container alone and the top container
 * plus footer. It calls updateListener(true) when the animation starts and false when it ends.
 * Because Animator calls onAnimationEnd after a cancel too, the final WRAP_CONTENT reset and the
 * false call still happen if the animation is cancelled.
 */
fun MaterialCardView.setExpanded(isExpand: Boolean, mainContainerId: Int, footerContainerId: Int, updateListener: (Boolean) -> Unit){

    val topContainer = findViewById<ViewGroup>(mainContainerId)
    val bottomContainer = findViewById<ViewGroup>(footerContainerId)
    val animator = if (isExpand) {
        // Pins the card to the top container's height before the footer becomes visible, so the
        // footer showing does not make the card jump to full size before the first frame.
        this.layoutParams = this.layoutParams.apply { this.height = topContainer.measuredHeight }
        bottomContainer.visibility = View.VISIBLE
        // Measuring with UNSPECIFIED gives the footer's natural height, which together with its
        // top margin is the target height.
        bottomContainer.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val bottomContainerMargin = (bottomContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        ValueAnimator.ofInt(topContainer.measuredHeight, topContainer.measuredHeight + bottomContainer.measuredHeight + bottomContainerMargin)
    } else {
        ValueAnimator.ofInt(this.measuredHeight, topContainer.measuredHeight)
    }

    animator.addUpdateListener {
        val value = it.animatedValue as Int
        // Each frame writes a new height into the layout params, and assigning layoutParams
        // triggers a new layout pass.
        this.layoutParams = this.layoutParams.apply { this.height = value }
    }

    animator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {}

        override fun onAnimationEnd(animation: Animator) {
            if (isExpand.not()) {
                bottomContainer.visibility = View.GONE
            }
            // Returning to WRAP_CONTENT lets the card follow later content changes instead of
            // keeping the last animated pixel height.
            this@setExpanded.layoutParams = this@setExpanded.layoutParams.apply { this.height = ViewGroup.LayoutParams.WRAP_CONTENT }
            updateListener(false)
        }

        override fun onAnimationCancel(animation: Animator) {}

        override fun onAnimationStart(animation: Animator) {
            updateListener(true)

        }

    })

    animator.duration = 200
    animator.start()

}

/**
 * Applies the expanded or collapsed state at once with no animation, for example when a card is
 * bound again.
 */
fun MaterialCardView.updateExpanded(isExpanded: Boolean, footerContainerId: Int){
    findViewById<ViewGroup>(footerContainerId)
        .apply { visibility = if (isExpanded) View.VISIBLE else View.GONE }
    this.layoutParams = this.layoutParams.apply { this.height = ViewGroup.LayoutParams.WRAP_CONTENT }
}

fun View.hideKeyboard() {
    val inputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Uses this view's window token; flag 0 hides the keyboard whether or not it was opened
    // explicitly.
    inputMethodManager.hideSoftInputFromWindow(this.windowToken, 0)
}

// statsForDates reads a progress entry as (goalId, amount, date).
private operator fun GoalProgress.component1() = goalId
private operator fun GoalProgress.component2() = progress
private operator fun GoalProgress.component3() = date

/**
 * Returns one value per date, read as "MM/dd/yyyy" and matched against each progress entry's date
 * string. For a discrete goal it is a running total from startingPoint, adding each day's entries,
 * or subtracting them when startingPoint is above quantitativeTarget. Otherwise each day sums only
 * its own entries, and zero days are then filled in linearly between neighbouring positive values;
 * a zero with no later positive value stays 0 for now.
 */
fun statsForDates(dates: List<Date>, goal: Goal, goalProgressList: List<GoalProgress>): List<Int> {
    val result: ArrayList<Int> = arrayListOf()
    if (goal.targetType == "discrete") {
        for (index in dates.indices) {
            val dateStr = toStringFormat(dates[index], "MM/dd/yyyy")
            // Later days start from the previous Int result, so any fraction is dropped at the end
            // of each day: startingPoint 10, target 5 and 2 logged on the second date give [10,
            // 8].
            var total = if (index == 0) goal.startingPoint else result.last().toDouble()
            for ((_, value, dateString) in goalProgressList) {
                if (dateString == dateStr) {
                    if (goal.startingPoint > goal.quantitativeTarget) total -= value else total += value
                }
            }
            result.add(total.toInt())
        }
    } else {
        for (date in dates) {
            val dateStr = toStringFormat(date, "MM/dd/yyyy")
            var total = 0.0
            for ((_, value, dateString) in goalProgressList) {
                if (dateString == dateStr) total += value
            }
            // Only the first date falls back to startingPoint when it has no progress; a
            // startingPoint of 0 leaves it at 0 and uses the leading spread below.
            if (result.isEmpty() && total == 0.0) total = goal.startingPoint
            result.add(total.toInt())
            // Runs after every append, so zeros are filled as soon as a later positive value
            // arrives; values already filled are no longer 0 and are skipped.
            for (resultIndex in result.indices) {
                if (result[resultIndex] != 0) continue
                if (resultIndex == 0) {
                    // spread the first positive value over the leading zero entries
                    for (currentIndex in result.indices) {
                        val nextValue = result[currentIndex]
                        if (nextValue > 0) {
                            if (currentIndex > 1) {
                                var i = 1
                                while (i < currentIndex) {
                                    result[i] = (i * nextValue / currentIndex)
                                    i++
                                }
                            }
                            break
                        }
                    }
                    continue
                }
                val currentValue = result[resultIndex - 1]
                // A zero before this position means the leading run is still unfilled, so the scan
                // stops here.
                if (currentValue == 0) break
                // interpolate between the previous value and the next positive one
                for (i in resultIndex until result.size) {
                    val nextValue = result[i]
                    if (nextValue > 0) {
                        val smallValue = min(currentValue, nextValue)
                        val bigValue = max(currentValue, nextValue)
                        val diffValue = abs(nextValue - currentValue)

                        for (ii in resultIndex until i) {
                            when {
                                nextValue > currentValue -> {
                                    result[ii] =
                                            smallValue + ((ii - resultIndex + 1) * diffValue / (i - resultIndex + 1))
                                }
                                nextValue < currentValue -> {
                                    result[ii] =
                                            bigValue - ((ii - resultIndex + 1) * diffValue / (i - resultIndex + 1))
                                }
                                else -> {
                                    result[ii] = smallValue
                                }
                            }
                        }
                        break
                    }
                }
            }
        }
    }
    return result
}

/**
 * Returns every day from the earlier of the goal's startingDate and the first progress entry's
 * date up to today, oldest first. It is empty when there is no progress, no start date can be
 * found or the start is after today. Example: a start two days before today gives [start,
 * yesterday, today].
 */
fun getAllDatesForGoal(goal: Goal, goalProgressList: List<GoalProgress>): List<Date> {
    val dates = arrayListOf<Date>()
    if (goalProgressList.isEmpty()) return dates

    val calendar = Calendar.getInstance()
    var minDate: Date? = goal.startingDate
    // Only the entry at index 0 is considered, so this relies on the list order the caller gives.
    val firstProgressDateStr = goalProgressList[0].date
    val firstProgressDate = firstProgressDateStr?.run { toDate(this) }
    if (firstProgressDate != null && ((minDate != null && firstProgressDate.before(minDate)) || minDate == null)){
        minDate = firstProgressDate
    }
    if (minDate == null) return dates

    // today has its time part removed, so the day steps below compare at midnight; a null from
    // removeTime gives an empty list.
    val today = calendar.time.removeTime() ?: return dates
    if (minDate.after(today)) return dates
    dates.add(today)
    if (minDate.before(today)){
        calendar.add(Calendar.DATE, -1)
        var prevDay = calendar.time.removeTime()
        // Walks back one day at a time while the day is still after minDate; minDate itself is
        // added after the loop, as stored.
        while (prevDay != null && prevDay.after(minDate)){
            dates.add(prevDay)
            calendar.add(Calendar.DATE, -1)
            prevDay = calendar.time.removeTime()
        }
        dates.add(minDate)
    }

    // The days were collected newest first, so the list is reversed into ascending order.
    dates.reverse()
    return dates
}

/**
 * Builds a line chart with a gradient fill whose start colour depends on which third value falls
 * in. The chart has no axis, a transparent line and no smoothing, so only the filled area shows.
 * The chart is returned for the caller to add, but for "Weekly" and "Yearly" one column view per
 * point is added to lineViewContainer here.
 */
fun createLineChart(context: Context, value: Double, values: MutableList<Int>, minValue: Int, lineViewContainer: LinearLayout, statType: String): LineChartView {
    val map = linkedMapOf<String, Float>()
    val lineView = LineChartView(context)
    lineView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    val colorStart = ContextCompat.getColor(
        context,
        when {
            value < 0.3333333333333333 -> R.color.line_chart_view_color_start_1
            value < 0.6666666666666666 -> R.color.line_chart_view_color_start_2
            else -> R.color.line_chart_view_color_start_3
        }
    )
    val colorEnd = ContextCompat.getColor(
        context,
        R.color.line_chart_view_color_end
    )
    lineView.gradientFillColors = intArrayOf(colorStart, colorEnd)

    lineView.animation.duration = 1000
    lineView.axis = AxisType.NONE
    lineView.lineColor = ContextCompat.getColor(
        context,
        android.R.color.transparent
    )
    lineView.smooth = false
    // Writes minValue into the caller's own list wherever it holds 0, so the caller sees the
    // change after this call.
    values.forEachIndexed { index, it ->
        if (it == 0) {
            values[index] = minValue
        }
    }
    // linkedMapOf keeps insertion order, so label0, label1 and so on are plotted in index order.
    // Weekly and Yearly also add one equal-weight column view per point.
    values.forEachIndexed { index, it ->
        map["label$index"] = it.toFloat()
        when (statType) {
            "Weekly", "Yearly" -> lineViewContainer.addView(createLineView(context, values, index))
        }
    }
    lineView.animate(map)
    return lineView
}

/**
 * Weight 1 with MATCH_PARENT makes all columns share the container's width equally; the last index
 * gets a different background drawable.
 */
fun createLineView(context: Context, values: List<Int>, i: Int): View {
    val view = View(context)
    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    layoutParams.weight = 1f
    view.layoutParams = layoutParams
    view.background = ContextCompat.getDrawable(context, if (values.lastIndex == i) {
        R.drawable.goal_stats_pb_vertical_4
    } else {
        R.drawable.goal_stats_pb_vertical_2
    })

    return view
}

/**
 * Adds one weighted column holding a vertical progress bar for stat. The column whose index is
 * stats' last index is made narrow, with width 1 and weight 0.2, and uses its own drawable. The
 * others use a drawable chosen by from, with one shared drawable for "Goal" and "Monthly" and
 * another for the rest.
 */
fun createTabChildLayout(rootLayout: LinearLayout, stat: Int, viewModel: GoalStatsAdapterModel, context: Context, index: Int, from: String) {
    val maxValue = viewModel.maxValue
    val minValue = viewModel.minValue
    val stats = viewModel.stats
    val layout = LinearLayout(context)
    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL
    layoutParams.weight = 1f
    layout.layoutParams = layoutParams
    val progressBar = createProgressBar(stat, maxValue, context, minValue)

    progressBar.progressDrawable = if (stats.lastIndex == index) {
        // These params are already set on layout, and changing the same object before addView
        // still takes effect at the first layout.
        layoutParams.width = 1
        layoutParams.weight = 0.2f
        ContextCompat.getDrawable(
            context,
            R.drawable.goal_stats_pb_vertical_1
        )
    } else {
        when (from) {
            "Goal", "Monthly" -> ContextCompat.getDrawable(
                context,
                R.drawable.goal_stats_pb_vertical_3
            )
            else -> ContextCompat.getDrawable(
                context,
                R.drawable.goal_stats_pb_vertical_2
            )
        }
    }
    layout.addView(progressBar)
    rootLayout.addView(layout)
}

private fun createProgressBar(stat: Int, maxValue: Int, context: Context, minValue: Int): ProgressBar {
    val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    progressBar.layoutParams = layoutParams
    progressBar.isIndeterminate = false
    progressBar.progress = 0
    // max is set before progress because ProgressBar clamps progress to the current max, so a stat
    // above the default max of 100 is not cut off. The range is maxValue - minValue, while stat is
    // used as given.
    progressBar.max = maxValue - minValue
    progressBar.progress = stat
    return progressBar

}

fun playCompleteAudio(context: Context) {
    // Plays the sound once and releases the player when it finishes, so no reference needs to be
    // kept.
    MediaPlayer.create(context, R.raw.nice_complete).apply {
        setOnCompletionListener { it.release() }
        start()
    }
}

fun hideKeyboard(activity: Activity) {
    try {
        // Sets the window's soft input mode, which keeps the keyboard hidden for this window
        // beyond this call. The keyboard is then hidden through the focused view's token, and any
        // exception is only printed.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        val view = activity.currentFocus
        if (view != null && view.windowToken != null) {
            val manager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(activity.currentFocus?.windowToken, 0)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun showKeyboard(context: Context) {
    (context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager)
        .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
}

fun openURL(context: Context, url: String) {
    // With no app able to handle the URL, startActivity throws ActivityNotFoundException.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * Focus is requested before asking for the keyboard, since it opens for the focused field; with a
 * null context, only the focus request happens.
 */
fun showKeyboard(context: Context?, editText: EditText?) {
    editText?.requestFocus()

    val manager = context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
    manager?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
}

// Method for applying dim effect.
fun PopupWindow.dimBehind() {
    // The popup has to be showing: only then is the content's root view attached as a window whose
    // layout params are WindowManager.LayoutParams, which the cast below needs.
    val container = contentView.rootView
    val context = contentView.context
    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val layoutParams = container.layoutParams as WindowManager.LayoutParams
    layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    layoutParams.dimAmount = 0.3f
    windowManager.updateViewLayout(container, layoutParams)
}

/**
 * True only for a non-null task whose numericalTarget is above 0 and when numericalTargetShowApp
 * holds; a null target gives false.
 */
fun showTarget(task: Task?) = task?.numericalTarget?.run { this > 0.0} == true && numericalTargetShowApp()
/**
 * True when the build flavor equals one of two fixed names.
 */
fun numericalTargetShowApp() = ApplicationUtil.flavor == "SuccessWizard" || ApplicationUtil.flavor == "GoalsWizard"

/**
 * Both the task duration and value have to be positive.
 */
fun showStartActivityView(task: Task, value: Int) = task.duration > 0 && value > 0

/**
 * Picks the chip state by priority: completed, then on hold, then picture (only when
 * statsRecurring is set), then default. A completed chip with an image is PictureDone in light
 * theme but plain Done in dark theme. It returns resource ids for the subtitle colour and the
 * background drawable, which the caller still has to resolve.
 */
fun chipTextAndBackgroundColor(context: Context, isCompleted: Boolean, hasImage: Boolean, isOnHold: Boolean, statsRecurring: Boolean): Pair<Int, Int> {
    val isDarkTheme = ThemeManager.isDarkMode()

    val state = when {
        isCompleted -> if (hasImage && !isDarkTheme) ChipItemState.PictureDone else ChipItemState.Done
        isOnHold -> ChipItemState.Hold
        hasImage && statsRecurring -> ChipItemState.Picture
        else -> ChipItemState.Default
    }
    val chipSubtitleColor: Int = when (state) {
        ChipItemState.Default -> R.color.chip_subtitle
        ChipItemState.Picture -> R.color.white_80
        ChipItemState.PictureDone -> R.color.white_70
        else -> R.color.text_light
    }
    val background: Int = when (state) {
        ChipItemState.PictureDone -> R.drawable.chip_background_picture_done
        ChipItemState.Done -> R.drawable.chip_background_done
        ChipItemState.Picture -> R.drawable.chip_background_picture
        else -> R.drawable.chip_background_non_picture
    }
    return Pair(chipSubtitleColor, background)
}

/**
 * Compares the task with the calendar side of the stored snapshot and returns true on any
 * difference or when there is no event. The first four checks use safe calls, and the null check
 * comes before any non-safe access. Since && binds tighter than ||, the last line counts only when
 * the calendar ids differ and the task's id is not "primary".
 */
fun calendarEventIsChanged(task: Task, calendarEvent: CalendarEvent?): Boolean =
    task.name != calendarEvent?.googleName
            || task.date != calendarEvent?.googleDate
            || task.notes != calendarEvent?.googleNotes
            || task.safeTime != calendarEvent?.googleTime
            || calendarEvent == null
            || task.duration != calendarEvent.googleDuration
            || task.isRecurring != calendarEvent.googleIsRecurring
            || task.safeScheduleDate != calendarEvent.googleScheduleDate
            || task.safeRepeatCount != calendarEvent.googleRepeatCount
            || task.safeRepeatType != calendarEvent.googleRepeatType
            || task.safeRepetitionInterval != calendarEvent.googleRepetitionInterval
            || task.safeRepeatDays != calendarEvent.googleRepeatDays
            || task.safeMonths != calendarEvent.googleMonths
            || task.safeEndDate != calendarEvent.googleEndDate
            || task.googleCalendarEventId != calendarEvent.googleCalendarEventId
            || task.googleCalendarId != calendarEvent.googleCalendarId
            && task.googleCalendarId != "primary"

/**
 * Returns true when there is no event, or when every local-side snapshot field still equals
 * localTask. The calendar id matches too, or localTask's id is "primary". Since && binds tighter
 * than ||, the null check alone is enough to make the result true.
 */
fun localTaskIsNotChanged(localTask: Task, calendarEvent: CalendarEvent?): Boolean =
       calendarEvent == null
            || localTask.name == calendarEvent.taskName
            && localTask.date == calendarEvent.taskDate
            && localTask.notes == calendarEvent.taskNotes
            && localTask.safeTime == calendarEvent.taskTime
            && localTask.duration == calendarEvent.taskDuration
            && localTask.isRecurring == calendarEvent.taskIsRecurring
            && localTask.safeScheduleDate == calendarEvent.taskScheduleDate
            && localTask.safeRepeatCount == calendarEvent.taskRepeatCount
            && localTask.safeRepeatType == calendarEvent.taskRepeatType
            && localTask.safeRepetitionInterval == calendarEvent.taskRepetitionInterval
            && localTask.safeRepeatDays == calendarEvent.taskRepeatDays
            && localTask.safeMonths == calendarEvent.taskMonths
            && localTask.safeEndDate == calendarEvent.taskEndDate
            && localTask.googleCalendarEventId == calendarEvent.googleCalendarEventId
            && (localTask.googleCalendarId == calendarEvent.googleCalendarId
            || localTask.googleCalendarId == "primary")
/**
 * Fills the event (a new one when none is given) with a snapshot of both sides and returns it,
 * mutating a passed-in event. Both event and calendar ids come from googleTask. Afterwards,
 * calendarEventIsChanged(googleTask, event) is false until googleTask's fields change.
 */
fun updateCalendarEvent(localTask: Task, googleTask: Task, calendarEvent: CalendarEvent? = null): CalendarEvent {
    val resultEvents = calendarEvent ?: CalendarEvent()

    resultEvents.googleName = googleTask.name
    resultEvents.googleDate = googleTask.date
    resultEvents.googleNotes = googleTask.notes
    resultEvents.googleTime = googleTask.safeTime
    resultEvents.googleDuration = googleTask.duration
    resultEvents.googleIsRecurring = googleTask.isRecurring
    resultEvents.googleScheduleDate = googleTask.safeScheduleDate
    resultEvents.googleRepeatCount = googleTask.safeRepeatCount
    resultEvents.googleRepeatType = googleTask.safeRepeatType
    resultEvents.googleRepetitionInterval = googleTask.safeRepetitionInterval
    resultEvents.googleRepeatDays = googleTask.safeRepeatDays
    resultEvents.googleMonths = googleTask.safeMonths
    resultEvents.googleEndDate = googleTask.safeEndDate

    resultEvents.taskName = localTask.name
    resultEvents.taskDate = localTask.date
    resultEvents.taskNotes = localTask.notes
    resultEvents.taskTime = localTask.safeTime
    resultEvents.taskDuration = localTask.duration
    resultEvents.taskIsRecurring = localTask.isRecurring
    resultEvents.taskScheduleDate = localTask.safeScheduleDate
    resultEvents.taskRepeatCount = localTask.safeRepeatCount
    resultEvents.taskRepeatType = localTask.safeRepeatType
    resultEvents.taskRepetitionInterval = localTask.safeRepetitionInterval
    resultEvents.taskRepeatDays = localTask.safeRepeatDays
    resultEvents.taskMonths = localTask.safeMonths
    resultEvents.taskEndDate = localTask.safeEndDate

    resultEvents.googleCalendarEventId = googleTask.googleCalendarEventId
    resultEvents.googleCalendarId = googleTask.googleCalendarId

    return resultEvents
}

/**
 * Copies googleTask's fields, both calendar ids included, onto localTask in place and returns the
 * same instance; nothing is saved here.
 */
fun updateLocalTask(localTask: Task, googleTask: Task): Task {
    localTask.name = googleTask.name
    localTask.date = googleTask.date
    localTask.notes = googleTask.notes
    localTask.safeTime = googleTask.safeTime
    localTask.duration =  googleTask.duration
    localTask.googleCalendarEventId = googleTask.googleCalendarEventId
    localTask.googleCalendarId = googleTask.googleCalendarId
    localTask.isRecurring = googleTask.isRecurring
    localTask.safeScheduleDate = googleTask.safeScheduleDate
    localTask.repeatCount = googleTask.safeRepeatCount
    localTask.safeRepeatType = googleTask.safeRepeatType
    localTask.safeRepetitionInterval = googleTask.safeRepetitionInterval
    localTask.safeRepeatDays = googleTask.safeRepeatDays
    localTask.safeMonths = googleTask.safeMonths
    localTask.safeEndDate = googleTask.safeEndDate

    return localTask
}
