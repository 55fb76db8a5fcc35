/*
 * Turns the stored mood entries from the EmotionsMeter live data into chart series for three
 * views: the last 7 days, the last 30 days and the last 13 calendar months. Whenever the source
 * emits, buildData recomputes all three views and posts each one as a pair of its MyMoodType and
 * six series, one per mood scale. Each series is a Triple of (label, score) points ordered oldest
 * first, the caption for the low end and the caption for the high end. A day or month with no
 * entries scores the neutral 5.
 */
package com.dorsafen.goalswizard.ui.main.journal.diary.mood.mymood

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.getDayOfMonth
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import java.util.Date
import kotlin.Pair
import kotlin.Triple

class MyMoodViewModel: ViewModel() {
    /**
     * Single source shared by all three mediators; buildData reads its current value again instead
     * of using the value passed to the callback.
     */
    private val emotionsMeterLiveData = EmotionsMeter.getLive()

    /**
     * Posted value: the MyMoodType tag plus six Triples, each holding the ordered points, the
     * low-end caption and the high-end caption of one scale.
     */
    val dataSourceWeek: MediatorLiveData<Pair<MyMoodType, List<Triple<List<Pair<String, Int>>, String, String>>>> = MediatorLiveData()
    val dataSourceMonth: MediatorLiveData<Pair<MyMoodType, List<Triple<List<Pair<String, Int>>, String, String>>>> = MediatorLiveData()
    val dataSourceYear: MediatorLiveData<Pair<MyMoodType, List<Triple<List<Pair<String, Int>>, String, String>>>>  = MediatorLiveData()

    /**
     * Scratch field written by both builders with the day being matched, in the same MM/dd/yyyy
     * form that is compared against each entry's date.
     */
    private var dateString = ""

    /**
     * A mediator only observes its source while it is active itself, and any mediator that fires
     * rebuilds and posts all three views, so one change to the source can trigger up to three
     * rebuilds.
     */
    init {
        dataSourceWeek.addSource(emotionsMeterLiveData) {
            buildData()
        }
        dataSourceMonth.addSource(emotionsMeterLiveData) {
            buildData()
        }
        dataSourceYear.addSource(emotionsMeterLiveData) {
            buildData()
        }
    }

    private fun buildData() {
        // Nothing is posted while the source has no value yet.
        emotionsMeterLiveData.value?.let {
            val emotionsMeters = it as MutableList<EmotionsMeter>
            getWeekList(emotionsMeters)
            getMonthList(emotionsMeters)
            getYearList(emotionsMeters)
        }
    }

    private fun getWeekList(emotionsMeters: List<EmotionsMeter>) {
        // Seven points labelled with weekday abbreviations, the last one being today.
        val list = getListDays(emotionsMeters, 7, "EEE")
        dataSourceWeek.postValue(Pair(MyMoodType.Week, list))
    }

    private fun getMonthList(emotionsMeters: List<EmotionsMeter>) {
        // Thirty points labelled by day of month; the oldest point is labelled with the month name
        // instead.
        val list = getListDays(emotionsMeters, 30, "d")
        dataSourceMonth.postValue(Pair(MyMoodType.Month, list))
    }

    /**
     * Walks back from today (i = 0) to days - 1 days ago and matches each day to an entry by its
     * MM/dd/yyyy string; if several entries share a date, only the first in the list is used.
     */
    private fun getListDays(
        emotionsMeters: List<EmotionsMeter>?,
        days: Int,
        formatter: String
    ): MutableList<Triple<List<Pair<String, Int>>, String, String>> {
        val data = mutableListOf<Triple<List<Pair<String, Int>>, String, String>>()
        val dataPairHappySad = mutableListOf<Pair<String, Int>>()
        val dataPairFocusedConfused = mutableListOf<Pair<String, Int>>()
        val dataPairInspiredDiscouraged = mutableListOf<Pair<String, Int>>()
        val dataPairRelaxedStressed = mutableListOf<Pair<String, Int>>()
        val dataPairEnergeticExhausted = mutableListOf<Pair<String, Int>>()
        val dataPairProgressStuck = mutableListOf<Pair<String, Int>>()

        var emotionsMeter: EmotionsMeter?

        for (i in 0 until days) {
            // removeTime makes each step a calendar day, whatever the current time of day.
            val date = Date().addDays(-i).removeTime()
            dateString = date?.toStringFormat("MM/dd/yyyy") ?: ""

            // x-axis label for the chart; the oldest day of the 30-day view shows the month name
            var xLabel = ""
            if (days == 30 && i == days - 1)
                xLabel = date?.toStringFormat("MMM") ?: ""
            else
                xLabel = date?.toStringFormat(formatter) ?: ""

            emotionsMeter = emotionsMeters?.firstOrNull{ it.date == dateString }

            if (emotionsMeter == null) {
                emotionsMeter = EmotionsMeter()
                // neutral score, not good and not bad mood. Meaning no data for mood for that day
                emotionsMeter.happyOrSad = 5
                emotionsMeter.focusedOrConfused = 5
                emotionsMeter.inspiredOrDiscouraged = 5
                emotionsMeter.relaxedOrStressed = 5
                emotionsMeter.energeticOrExhausted = 5
                emotionsMeter.progressOrStuck = 5
            }

            // Inserting at index 0 reverses the walk so each finished list runs oldest first; for
            // days = 7, index 0 holds six days ago and index 6 holds today.
            dataPairHappySad.add(0, Pair(xLabel, emotionsMeter.happyOrSad))
            dataPairFocusedConfused.add(0, Pair(xLabel, emotionsMeter.focusedOrConfused))
            dataPairInspiredDiscouraged.add(0, Pair(xLabel, emotionsMeter.inspiredOrDiscouraged))
            dataPairRelaxedStressed.add(0, Pair(xLabel, emotionsMeter.relaxedOrStressed))
            dataPairEnergeticExhausted.add(0, Pair(xLabel, emotionsMeter.energeticOrExhausted))
            dataPairProgressStuck.add(0, Pair(xLabel, emotionsMeter.progressOrStuck))
        }
        // The same six scales in the same order and with the same captions as in getYearList, so
        // every view yields parallel lists.
        data.add(Triple(dataPairHappySad, "Depressed", "Happy"))
        data.add(Triple(dataPairFocusedConfused, "Confused", "Focused"))
        data.add(Triple(dataPairInspiredDiscouraged, "Discouraged", "Motivated"))
        data.add(Triple(dataPairRelaxedStressed, "Stressed", "Relaxed"))
        data.add(Triple(dataPairEnergeticExhausted, "Exhausted", "Energetic"))
        data.add(Triple(dataPairProgressStuck, "Stuck", "Making Progress"))

        return data
    }

    /**
     * Builds 13 monthly buckets: the current month up to today, then the 12 whole months before
     * it, each scored with the integer average of the entries found in it.
     */
    private fun getYearList(emotionsMeters: List<EmotionsMeter>?) {
        val data = mutableListOf<Triple<List<Pair<String, Int>>, String, String>>()
        val dataPairHappySad = mutableListOf<Pair<String, Int>>()
        val dataPairFocusedConfused = mutableListOf<Pair<String, Int>>()
        val dataPairInspiredDiscouraged = mutableListOf<Pair<String, Int>>()
        val dataPairRelaxedStressed = mutableListOf<Pair<String, Int>>()
        val dataPairEnergeticExhausted = mutableListOf<Pair<String, Int>>()
        val dataPairProgressStuck = mutableListOf<Pair<String, Int>>()

        var date = Date()
        // Starts one day ahead because the inner loop steps back before reading, so the first day
        // examined is today; nextDay is never reset, so it keeps moving back across all buckets.
        var nextDay: Date? = date.addDays(1).removeTime()

        var xLabel: String

        var emotionsMeter: EmotionsMeter?

        val currentDay = date.removeTime()?.getDayOfMonth() ?: return

        for (i in 0 until 13) {
            // Bucket 0 spans only the days so far this month; on the 15th it covers the 15th back
            // to the 1st.
            var daysInMonth = currentDay

            // Example on the 15th of a month that follows a 28-day month: for i = 1 the chain goes
            // to the 1st of this month, shifts by zero months, then one day back lands on the
            // 28th, giving 28 days; for i = 2 it lands on the last day of the month before that.
            if (i != 0) {
                // Later buckets take as many days as the day-of-month of the last day of that
                // month, found by stepping back one day from the first day of the month after it.
                daysInMonth = date.addDays(-currentDay + 1).addMonths(-(i - 1)).addDays(-1).removeTime()?.getDayOfMonth()
                    ?: return
            }

            // Label is today shifted back i months, shown as the short month name and the
            // four-digit year.
            xLabel = date.addMonths(-i).toStringFormat("MMM yyyy") ?: ""

            var mediumHappySad = 0
            var mediumFocusedConfused = 0
            var mediumInspiredDiscouraged = 0
            var mediumRelaxedStressed = 0
            var mediumEnergeticExhausted = 0
            var mediumProgressStuck = 0
            var mediumTotal = 0

            for (day in 0 until daysInMonth) {
                nextDay = nextDay?.addDays(-1)?.removeTime()
                // A null from any date helper ends the whole method before posting, leaving the
                // year view unchanged.
                dateString = nextDay?.toStringFormat("MM/dd/yyyy") ?: return

                emotionsMeter = emotionsMeters?.firstOrNull { it.date == dateString }

                // Days without an entry stay out of both the sums and the count instead of
                // counting as 5.
                if (emotionsMeter == null)
                    continue

                mediumHappySad += emotionsMeter.happyOrSad
                mediumFocusedConfused += emotionsMeter.focusedOrConfused
                mediumInspiredDiscouraged  += emotionsMeter.inspiredOrDiscouraged
                mediumRelaxedStressed  += emotionsMeter.relaxedOrStressed
                mediumEnergeticExhausted  += emotionsMeter.energeticOrExhausted
                mediumProgressStuck  += emotionsMeter.progressOrStuck

                mediumTotal++
            }

            // Integer division truncates, so entries of 7 and 8 average to 7; a month with no
            // entries shows the neutral 5.
            mediumHappySad = if(mediumTotal == 0) 5 else mediumHappySad / mediumTotal
            // Prepending puts the oldest month first and the current month last.
            dataPairHappySad.add(0, Pair(xLabel, mediumHappySad))

            mediumFocusedConfused = if(mediumTotal == 0) 5 else mediumFocusedConfused / mediumTotal
            dataPairFocusedConfused.add(0, Pair(xLabel, mediumFocusedConfused))

            mediumInspiredDiscouraged = if(mediumTotal == 0) 5 else mediumInspiredDiscouraged / mediumTotal
            dataPairInspiredDiscouraged.add(0, Pair(xLabel, mediumInspiredDiscouraged))

            mediumRelaxedStressed = if(mediumTotal == 0) 5 else mediumRelaxedStressed / mediumTotal
            dataPairRelaxedStressed.add(0, Pair(xLabel, mediumRelaxedStressed))

            mediumEnergeticExhausted = if(mediumTotal == 0) 5 else mediumEnergeticExhausted / mediumTotal
            dataPairEnergeticExhausted.add(0, Pair(xLabel, mediumEnergeticExhausted))

            mediumProgressStuck = if(mediumTotal == 0) 5 else mediumProgressStuck / mediumTotal
            dataPairProgressStuck.add(0, Pair(xLabel, mediumProgressStuck))
        }
        data.add(Triple(dataPairHappySad, "Depressed", "Happy"))
        data.add(Triple(dataPairFocusedConfused, "Confused", "Focused"))
        data.add(Triple(dataPairInspiredDiscouraged, "Discouraged", "Motivated"))
        data.add(Triple(dataPairRelaxedStressed, "Stressed", "Relaxed"))
        data.add(Triple(dataPairEnergeticExhausted, "Exhausted", "Energetic"))
        data.add(Triple(dataPairProgressStuck, "Stuck", "Making Progress"))

        // postValue hands the value to the main thread; if several posts arrive before it runs,
        // observers see only the last one.
        dataSourceYear.postValue(Pair(MyMoodType.Year, data))
    }
}
