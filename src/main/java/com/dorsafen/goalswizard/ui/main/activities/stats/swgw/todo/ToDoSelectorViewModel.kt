/*
 * Holds the date chosen for a to-do, which is today, tomorrow, a picked calendar date, or null for
 * "someday". It also exposes a styled label derived from that date. Today and tomorrow are
 * computed once at construction with the time removed. Because of this, isToday and isTomorrow
 * compare the current value against those fixed instants by exact millisecond equality.
 * dateLabelLiveData recomputes the label whenever dateLiveData changes and is null for someday.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import java.util.Date

class ToDoSelectorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The !! makes construction fail if either font resource cannot be loaded.
     */
    private val fontSFProTextSemiBold = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!

    /**
     * One calendar is reused by init and setDate; setDate changes only year, month and day, and
     * removeTime then drops the time part.
     */
    private val calendar = Calendar.getInstance()

    val dateLiveData = MutableLiveData<Date?>()
    val dateLabelLiveData = dateLiveData.map { getDate(it) }

    private val todayDate: Date?
    private val tomorrowDate: Date?

    init {
        calendar.timeInMillis = System.currentTimeMillis()
        todayDate = removeTime(calendar.time)

        // The clock is reread before adding one day, and Calendar.add rolls over month and year
        // ends, so the last day of a month gives the first of the next.
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.DATE, 1)

        tomorrowDate = removeTime(calendar.time)
    }

    fun isToday(): Boolean {
        val date = dateLiveData.value

        // A null date, meaning someday, is never today; the same holds for tomorrow below.
        if (date != null && todayDate != null) {
            return date.time == todayDate.time
        }

        return false
    }

    fun isTomorrow(): Boolean {
        val date = dateLiveData.value

        if (date != null && tomorrowDate != null) {
            return date.time == tomorrowDate.time
        }

        return false
    }

    fun setToday() {
        dateLiveData.value = todayDate
    }

    fun setTomorrow() {
        dateLiveData.value = tomorrowDate
    }

    fun setSomeday() {
        dateLiveData.value = null
    }

    fun setDate(year: Int, month: Int, dayOfMonth: Int) {
        // Month is zero-based as in Calendar, so month 0 is January.
        calendar.set(year, month, dayOfMonth)

        dateLiveData.value = removeTime(calendar.time)
    }

    // Builds "<weekday> | <date>" with the weekday in semi-bold and the date in regular font
    private fun getDate(selectedDate: Date?): CharSequence? {
        if (selectedDate != null) {
            val date = toStringFormat(selectedDate, "MMM d, yyyy")
            val week = toStringFormat(selectedDate, "EEEE")

            // For "Monday", the first six characters become semi-bold. The regular range then
            // starts at week.lastIndex + 3 = 8, the space just before the date text.
            val text = "$week | $date".setTextAppearance(
                fontSFProTextSemiBold, null, 0, week.length
            )

            return text.setTextAppearance(
                fontSFProTextRegular, null, week.lastIndex + 3, text.length
            )
        }

        return null
    }
}
