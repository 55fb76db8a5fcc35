/*
 * Holds the state of a task recurrence picker and turns it into display labels. A stored rule is
 * loaded through initialize, or defaults are set through one of the set methods. The UI then edits
 * the per-kind MutableLiveData fields directly, and the get methods read them back as a type
 * string, a count, comma-separated day and month lists and an interval. Every input field is a
 * source of repetitionLabelLiveData, so any change reruns bindRepetitionLabels. That method picks
 * one binder by the type string, and the binder writes the combined summary plus the smaller unit
 * labels for that kind.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.app.Application
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.day
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.ui.monthName
import com.dorsafen.goalswizard.ui.numberName
import com.dorsafen.goalswizard.ui.repeatDays
import com.dorsafen.goalswizard.ui.repeatDaysShort
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.wizard.database.models.SpecificType
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Calendar
import java.util.Date

class RecurringSelectorViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Both faces are loaded once at construction and shared by the binders. Most binders pass the
     * regular face for non-digit text and the semi-bold face for digits or for a trailing range;
     * the periodic binder passes semi-bold for both.
     */
    private val fontSFProTextSemiBold: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!

    //Type
    val typeLiveData: MutableLiveData<String> = MutableLiveData()

    //Daily
    var dailyRepetitionCount: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds only the unit text, without the count: "time per day" for a count of 1 and "times per
     * day" above that.
     */
    val dailyRepetitionLabel = MutableLiveData<CharSequence>()
    /**
     * Holds the day numbers parsed from the stored comma list. An empty list makes the daily
     * summary null.
     */
    var dailyRepetitionWeekDays: MutableLiveData<List<Int>> = MutableLiveData()

    //Periodic
    var periodicRepetitionCount = MutableLiveData<Int>()
    /**
     * Set by bindPeriodicLabels to "day" or "days".
     */
    val periodicRepetitionLabel = MutableLiveData<CharSequence>()


    //Weekly
    var weeklyRepetitionCount = MutableLiveData<Int>()
    /**
     * Follows repetitionIntervalLiveData: "week" for 1, "weeks" above that.
     */
    var weeklyRepetitionIntervalLabel = MutableLiveData<CharSequence>()
    /**
     * Holds "day per " or "days per ", with the trailing space kept for the interval text that
     * follows.
     */
    val weeklyRepetitionLabel = MutableLiveData<CharSequence>()

    //Monthly

    var monthlyRepetitionDay: MutableLiveData<List<Int>> = MutableLiveData()
    /**
     * Holds the month interval for the Monthly kind. initialize stores repeatCount here and
     * getRepeatCount returns it.
     */
    var monthlyRepetitionMonth: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds "month" or "months", following monthlyRepetitionMonth.
     */
    val monthlyRepetitionLabel = MutableLiveData<CharSequence>()

    //Specific days
    var specificDaysRepetitionWeekDays: MutableLiveData<List<Int>> = MutableLiveData()
    /**
     * Holds the week interval for the Weekly kind, loaded from and saved as repeatCount.
     */
    var specificDaysRepetitionWeekPerWeeks: MutableLiveData<Int> = MutableLiveData()

    /**
     * Holds the combined summary shown to the user. It is set to null when a kind that needs a day
     * list has none selected.
     */
    val repetitionLabelLiveData: MediatorLiveData<CharSequence> = MediatorLiveData()

    //Specific week day
    var specificDaysRepetitionWeekSpecificWeek: MutableLiveData<Int> = MutableLiveData()
    /**
     * Code for which days Weekly_Specific targets. 1 means the explicit list in
     * specificDaysRepetitionWeekDays, and 2 to 4 stand for the SpecificType values Day, Weekday
     * and WeekendDay, as mapped in initialize.
     */
    var specificDaysRepetitionWeekSpecificWeekType: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds the interval shared by three kinds: weeks for PerWeek, months for Weekly_Specific and
     * years for Yearly. getRepetitionInterval returns it for every kind, or 0 when it is unset.
     */
    var repetitionIntervalLiveData: MutableLiveData<Int> = MutableLiveData()
    /**
     * Shared by the Weekly_Specific and Yearly binders: a singular or plural unit word such as
     * "month" or "years".
     */
    val repetitionIntervalUnitLabel = MutableLiveData<CharSequence>()
    /**
     * Shared by the same two binders: "Month" or "Year" for an interval of 1, otherwise the number
     * and plural unit, in semi-bold.
     */
    val repetitionIntervalLabel = MutableLiveData<CharSequence>()


    //Yearly
    var yearlyRepetitionWeekDays: MutableLiveData<List<Int>> = MutableLiveData()
    var yearlyRepetitionMonths: MutableLiveData<List<Int>> = MutableLiveData()
    /**
     * Uses the same 1 to 4 code as the Weekly_Specific type field, filled by the same mapping in
     * initialize.
     */
    var yearlyRepetitionWeekSpecificWeekType: MutableLiveData<Int> = MutableLiveData()
    /**
     * Holds the week value passed to numberName for the Yearly summary, loaded from and saved as
     * repeatCount.
     */
    var yearlyRepetitionWeekSpecificWeek: MutableLiveData<Int> = MutableLiveData()

    //Others
    var scheduleDate: MutableLiveData<Date> = MutableLiveData()

    /**
     * Registers all seventeen input fields as sources, so the summary is rebuilt on any change
     * while the mediator has an active observer. The mediator keeps the instances present now. The
     * var fields must therefore be updated through .value and not reassigned.
     */
    init {
        repetitionLabelLiveData.addSource(typeLiveData) {
            bindRepetitionLabels()
        }
        // The schedule date is read only by the Yearly binder. There it supplies the day number,
        // and while it is null no yearly summary is built.
        repetitionLabelLiveData.addSource(scheduleDate) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(dailyRepetitionCount) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(periodicRepetitionCount) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(dailyRepetitionWeekDays) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(weeklyRepetitionCount) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(monthlyRepetitionDay) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(yearlyRepetitionMonths) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(monthlyRepetitionMonth) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(specificDaysRepetitionWeekDays) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(specificDaysRepetitionWeekPerWeeks) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(specificDaysRepetitionWeekSpecificWeek) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(specificDaysRepetitionWeekSpecificWeekType) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(repetitionIntervalLiveData) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(yearlyRepetitionWeekDays) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(yearlyRepetitionWeekSpecificWeekType) {
            bindRepetitionLabels()
        }
        repetitionLabelLiveData.addSource(yearlyRepetitionWeekSpecificWeek) {
            bindRepetitionLabels()
        }
    }


    /**
     * Restores a stored rule. repeatType decides which fields receive repeatCount, the parsed
     * repeatDays and months lists, and repetitionInterval. Fields of other kinds keep their
     * earlier values. A null or unknown type sets only the type and leaves the summary as the
     * empty string written below.
     */
    fun initialize(
        repeatType: String?,
        repeatCount: Int,
        repeatDays: String?,
        months: String?,
        repetitionInterval: Int
    ) {
        // The type is written first. When the mediator is active, each following write then
        // rebuilds under the new kind.
        typeLiveData.value = repeatType
        when (repeatType) {
            "PeriodDays" -> {
                periodicRepetitionCount.value = repeatCount
            }
            "PerDay" -> {
                val weekDays = arrayListOf<Int>()
                // Splits on commas and drops unparsable pieces: "1,3,x" gives [1, 3], and a null
                // string gives an empty list.
                repeatDays?.split(",")?.forEach {
                    it.toIntOrNull()?.let { weekDay ->
                        weekDays.add(weekDay)
                    }
                }
                dailyRepetitionWeekDays.value = weekDays
                dailyRepetitionCount.value = repeatCount

            }
            "Weekly" -> {
                val weekDays = arrayListOf<Int>()
                repeatDays?.split(",")?.forEach {
                    it.toIntOrNull()?.let { weekDay ->
                        weekDays.add(weekDay)
                    }
                }
                specificDaysRepetitionWeekDays.value = weekDays
                // For the Weekly kind, repeatCount is the week interval, not a count of times.
                specificDaysRepetitionWeekPerWeeks.value = repeatCount
            }
            "PerWeek" -> {
                weeklyRepetitionCount.value = repeatCount
                repetitionIntervalLiveData.value = repetitionInterval
            }
            "Weekly_Specific" -> {
                // Task.getSpecificType reads the stored days string and decides whether it is an
                // explicit day list or a named category.
                val typeId = Task.getSpecificType(repeatDays)
                if (typeId == SpecificType.WeekOfMonth) {
                    val weekDays = arrayListOf<Int>()
                    repeatDays?.split(",")?.forEach {
                        it.toIntOrNull()?.let { weekDay ->
                            weekDays.add(weekDay)
                        }
                    }
                    specificDaysRepetitionWeekDays.value = weekDays
                    specificDaysRepetitionWeekSpecificWeekType.value = 1
                } else {
                    // Categories become codes 2 to 4, which getRepeatDays turns back into a string
                    // through Task.specificDaysTypeString. Any other result falls back to 1.
                    specificDaysRepetitionWeekSpecificWeekType.value = when (typeId) {
                        SpecificType.Day -> 2
                        SpecificType.Weekday -> 3
                        SpecificType.WeekendDay -> 4
                        else -> 1
                    }

                }
                repetitionIntervalLiveData.value = repetitionInterval
                // Here repeatCount carries the week value shown through numberName.
                specificDaysRepetitionWeekSpecificWeek.value = repeatCount
            }
            "Monthly" -> {
                val monthDays = arrayListOf<Int>()
                repeatDays?.split(",")?.forEach {
                    it.toIntOrNull()?.let { monthDay ->
                        monthDays.add(monthDay)
                    }
                }
                monthlyRepetitionDay.value = monthDays
                // For Monthly, repeatCount is the month interval.
                monthlyRepetitionMonth.value = repeatCount
            }
            "Yearly" -> {
                val typeId = Task.getSpecificType(repeatDays)
                if (typeId == SpecificType.WeekOfMonth) {
                    val weekDays = arrayListOf<Int>()
                    repeatDays?.split(",")?.forEach {
                        it.toIntOrNull()?.let { weekDay ->
                            weekDays.add(weekDay)
                        }
                    }
                    yearlyRepetitionWeekDays.value = weekDays
                    yearlyRepetitionWeekSpecificWeekType.value = 1
                } else {
                    yearlyRepetitionWeekSpecificWeekType.value = when (typeId) {
                        SpecificType.Day -> 2
                        SpecificType.Weekday -> 3
                        SpecificType.WeekendDay -> 4
                        else -> 1
                    }

                }
                val customMonths = arrayListOf<Int>()
                // Parses months with the same rule as the day lists: non-numeric pieces are
                // skipped.
                months?.split(",")?.forEach {
                    it.toIntOrNull()?.let { monthDay ->
                        customMonths.add(monthDay)
                    }
                }
                repetitionIntervalLiveData.value = repetitionInterval
                yearlyRepetitionMonths.value = customMonths
                yearlyRepetitionWeekSpecificWeek.value = repeatCount
            }
        }
        // Written after all sources above. The summary is cleared and then rebuilt from the loaded
        // values, whether or not the mediator was active.
        repetitionLabelLiveData.value = ""
        bindRepetitionLabels()
    }

    /**
     * Each set method switches the kind and resets that kind's fields to defaults. The type is
     * written first, so the last field written triggers the rebuild that sees all the new values.
     */
    fun setDaily() {
        typeLiveData.value = "PerDay"
        // An empty day list keeps the daily summary null until a day is picked.
        dailyRepetitionWeekDays.value = listOf()
        dailyRepetitionCount.value = 1
    }

    fun setWeekly() {
        typeLiveData.value = "PerWeek"
        weeklyRepetitionCount.value = 1
        repetitionIntervalLiveData.value = 1
    }

    fun setMonthly() {
        typeLiveData.value = "Monthly"
        // Defaults to today's day of the month from the device calendar.
        monthlyRepetitionDay.value = listOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))
        monthlyRepetitionMonth.value = 1
    }

    fun setSpecificDays() {
        typeLiveData.value = "Weekly"
        specificDaysRepetitionWeekDays.value = listOf()
        specificDaysRepetitionWeekPerWeeks.value = 1
    }

    fun setSpecificWeek() {
        typeLiveData.value = "Weekly_Specific"
        specificDaysRepetitionWeekDays.value = listOf()
        repetitionIntervalLiveData.value = 1
        specificDaysRepetitionWeekSpecificWeek.value = 1
        // Code 1 selects the explicit day list, which starts empty, so the summary stays null
        // until days are chosen.
        specificDaysRepetitionWeekSpecificWeekType.value = 1
    }

    fun setPeriodic() {
        typeLiveData.value = "PeriodDays"
        periodicRepetitionCount.value = 1
    }

    fun setYearly() {
        typeLiveData.value = "Yearly"
        // Defaults to the current month as returned by month(Date()).
        yearlyRepetitionMonths.value = listOf(month(Date()))
        yearlyRepetitionWeekDays.value = listOf()
        repetitionIntervalLiveData.value = 1
        yearlyRepetitionWeekSpecificWeek.value = 1
        yearlyRepetitionWeekSpecificWeekType.value = 1
    }

    /**
     * Reads the field that initialize filled from repeatCount for the current kind. A null type,
     * an unknown type or an unset field gives 0. Example: Monthly with monthlyRepetitionMonth at 2
     * returns 2.
     */
    fun getRepeatCount(): Int {
        return when (typeLiveData.value ?: return 0) {
            "PeriodDays" -> {
                periodicRepetitionCount.value
            }
            "PerDay" -> {
                dailyRepetitionCount.value
            }
            "Weekly" -> {
                specificDaysRepetitionWeekPerWeeks.value
            }
            "Weekly_Specific" -> {
                specificDaysRepetitionWeekSpecificWeek.value
            }
            "PerWeek" -> {
                weeklyRepetitionCount.value
            }
            "Monthly" -> {
                monthlyRepetitionMonth.value
            }
            "Yearly" -> {
                yearlyRepetitionWeekSpecificWeek.value
            }
            else -> {
                0
            }
        } ?: 0
    }

    /**
     * Builds the days string that initialize parses. Explicit lists are joined with commas, so [1,
     * 15] becomes "1,15". Codes 2 to 4 are turned back into a category string by
     * Task.specificDaysTypeString. PeriodDays, PerWeek and unknown kinds give an empty string.
     */
    fun getRepeatDays(): String {
        return when (typeLiveData.value ?: return "") {
            "PeriodDays" -> {
                ""
            }
            "PerDay" -> {
                dailyRepetitionWeekDays.value?.joinToString(",")
            }
            "Weekly" -> {
                specificDaysRepetitionWeekDays.value?.joinToString(",")
            }
            "Weekly_Specific" -> {
                if (specificDaysRepetitionWeekSpecificWeekType.value == 1)
                    specificDaysRepetitionWeekDays.value?.joinToString(",")
                else
                    Task.specificDaysTypeString(specificDaysRepetitionWeekSpecificWeekType.value!!)
            }
            "PerWeek" -> {
                ""
            }
            "Monthly" -> {
                monthlyRepetitionDay.value?.joinToString(",")
            }
            "Yearly" -> {
                if (yearlyRepetitionWeekSpecificWeekType.value == 1)
                    yearlyRepetitionWeekDays.value?.joinToString(",")
                else
                    Task.specificDaysTypeString(yearlyRepetitionWeekSpecificWeekType.value!!)
            }
            else -> {
                ""
            }
        } ?: ""
    }

    /**
     * Only Yearly stores months; for example, [1, 6] gives "1,6".
     */
    fun getRepeatMonths(): String {
        return when (typeLiveData.value ?: return "") {
            "Yearly" -> {
                yearlyRepetitionMonths.value?.joinToString(",")
            }
            else -> {
                ""
            }
        } ?: ""
    }

    fun getRepeatType(): String {
        return typeLiveData.value ?: ""
    }

    fun getRepetitionInterval(): Int {
        return repetitionIntervalLiveData.value ?: 0
    }

    /**
     * Dispatches on the type string. A null or unmatched type returns without touching any label.
     */
    private fun bindRepetitionLabels() {
        when (typeLiveData.value ?: return) {
            "PerDay" -> {
                bindDailyLabels()
            }
            "PerWeek" -> {
                bindWeeklyLabels()
            }
            "Monthly" -> {
                bindMonthlyLabels()
            }
            "Weekly_Specific" -> {
                bindSpecificWeeksLabels()
            }
            "Weekly" -> {
                bindSpecificDaysLabels()
            }
            "PeriodDays" -> {
                bindPeriodicLabels()
            }
            "Yearly" -> {
                bindYearlyLabels()
            }
        }
    }

    /**
     * Returns early, keeping the previous labels, until both fields are set. With 2 times and a
     * non-empty day list, the summary is "2 times per day", then a newline, a space and the
     * repeatDays text.
     */
    private fun bindDailyLabels() {
        val days = dailyRepetitionWeekDays.value ?: return
        val times = dailyRepetitionCount.value ?: return
        val selectedDays = repeatDays(days)
        val repetitionLabel = "time${if (times > 1) "s" else ""} per day"
        dailyRepetitionLabel.value = repetitionLabel
        if (days.isEmpty()) {
            repetitionLabelLiveData.value = null
        } else {
            repetitionLabelLiveData.value = "$times $repetitionLabel${if (selectedDays.isNotEmpty()) "\n" else ""} $selectedDays"
                .setTextAppearance(fontSFProTextRegular, digit = false)
                .setTextAppearance(fontSFProTextSemiBold, digit = true)
        }
    }

    /**
     * Example: 3 times with interval 2 gives "3 days per 2 weeks", and 1 with interval 1 gives "1
     * day per week". The unit labels become "days per " and "weeks".
     */
    private fun bindWeeklyLabels() {
        val timesPerWeek = weeklyRepetitionCount.value ?: return
        val weekInterval = repetitionIntervalLiveData.value ?: return
        val pluralWord = "day${if (timesPerWeek > 1) "s" else ""}"
        val label =
            "$pluralWord per "
        weeklyRepetitionLabel.value = label
        weeklyRepetitionIntervalLabel.value = "week${if (weekInterval > 1) "s" else ""}"
        repetitionLabelLiveData.value =
            (if (weekInterval > 1) {
                if (timesPerWeek > 1) "$timesPerWeek days per $weekInterval weeks"
                else "$timesPerWeek day per $weekInterval weeks"
            } else {
                if (timesPerWeek > 1) "$timesPerWeek days per week"
                else "$timesPerWeek day per week"
            })
                .setTextAppearance(fontSFProTextRegular, digit = false)
                .setTextAppearance(fontSFProTextSemiBold, digit = true)
    }

    /**
     * dayOfWeek holds days of the month, not weekdays. Days [1, 15] with interval 2 give "On 1,15
     * every 2 months".
     */
    private fun bindMonthlyLabels() {
        val dayOfWeek = monthlyRepetitionDay.value ?: return
        val months = monthlyRepetitionMonth.value ?: return
        val monthsLabel = "month${if (months > 1) "s" else ""}"
        monthlyRepetitionLabel.value = monthsLabel
        repetitionLabelLiveData.value =
            "On ${dayOfWeek.joinToString(",")} every $months $monthsLabel"
                .setTextAppearance(fontSFProTextRegular, digit = false)
                .setTextAppearance(fontSFProTextSemiBold, digit = true)
    }

    /**
     * Regular style covers the repeatDays text, and semi-bold covers everything from label.length
     * on. With weeks at 1, the tail after the day text is " \n every 1 week".
     */
    private fun bindSpecificDaysLabels() {
        val days = specificDaysRepetitionWeekDays.value ?: return
        val weeks = specificDaysRepetitionWeekPerWeeks.value ?: return
        if (days.isNotEmpty()) {
            val label = repeatDays(days)
            val weeksLabel = "week${if (weeks > 1) "s" else ""}"
            val repeatLabel = "$label ${if (label.isNotEmpty()) "\n" else ""} every $weeks $weeksLabel"
            repetitionLabelLiveData.value = repeatLabel
                .setTextAppearance(fontSFProTextRegular, start = 0, end = label.length)
                .setTextAppearance(fontSFProTextSemiBold, start = label.length)
        } else {
            repetitionLabelLiveData.value = null
        }
    }

    /**
     * Needs the week value, type code and month interval. The day list may be null, since only
     * code 1 reads it.
     */
    private fun bindSpecificWeeksLabels() {
        val week = specificDaysRepetitionWeekSpecificWeek.value ?: return
        val weekType = specificDaysRepetitionWeekSpecificWeekType.value ?: return
        val months = repetitionIntervalLiveData.value ?: return
        val weekdays = specificDaysRepetitionWeekDays.value

        val intervalDurationLocal = if (months > 1) "$months months" else "Month"
        // The interval labels are rewritten only when the text changes. While the label is still
        // null, toString gives "null", so the first pass writes. Months 3 gives "3 months", and 1
        // gives "Month".
        if (intervalDurationLocal != repetitionIntervalLabel.value.toString()) {
            repetitionIntervalLabel.value = intervalDurationLocal
                .setTextAppearance(fontSFProTextSemiBold, start = 0)
            repetitionIntervalUnitLabel.value =  "month${if (months > 1) "s" else ""}"

        }
        var daysLabelLocal: String

        if (weekType == 1) {
            // With code 1 and no days, the summary is cleared and the method stops. By then the
            // interval labels have already been updated.
            if (weekdays.isNullOrEmpty()) {
                repetitionLabelLiveData.value = null
                return
            } else {
                daysLabelLocal = repeatDaysShort(weekdays)
            }
        } else {
            daysLabelLocal = Task.specificDaysTypeName(weekType)
        }

        // Prefixes the numberName text of the week value. If the result is 12 characters long, the
        // regular span runs from 0 to 19, counting the 7-character prefix, and semi-bold starts at
        // the newline before "of every".
        daysLabelLocal = "${numberName(week)} $daysLabelLocal"

        // 7 is the length of the "On the " prefix
        repetitionLabelLiveData.value =
            "On the $daysLabelLocal\nof every ${if(months > 1) "$months months" else "month" }"
                .setTextAppearance(fontSFProTextRegular, start = 0, end = daysLabelLocal.length + 7)
                .setTextAppearance(fontSFProTextSemiBold, start = daysLabelLocal.length + 7)
    }

    /**
     * 1 gives "every day" and 3 gives "every 3 days". Both style calls pass the semi-bold face,
     * for digits and non-digits alike.
     */
    private fun bindPeriodicLabels() {
        val periodRepetition = periodicRepetitionCount.value ?: return
        val pluralDaysLabel = "day${if (periodRepetition > 1) "s" else ""}"
        val periodLabel = if (periodRepetition > 1) "every $periodRepetition $pluralDaysLabel" else "every $pluralDaysLabel"
        periodicRepetitionLabel.value = pluralDaysLabel
        repetitionLabelLiveData.value = periodLabel
            .setTextAppearance(fontSFProTextSemiBold, digit = false)
            .setTextAppearance(fontSFProTextSemiBold, digit = true)
    }

    /**
     * Builds nothing until scheduleDate and the four yearly fields are all set.
     */
    private fun bindYearlyLabels() {
        val year = repetitionIntervalLiveData.value ?: return
        val months = yearlyRepetitionMonths.value ?: return
        val week = yearlyRepetitionWeekSpecificWeek.value ?: return
        val weekType = yearlyRepetitionWeekSpecificWeekType.value ?: return
        val date = scheduleDate.value ?: return
        val weekDays = yearlyRepetitionWeekDays.value

        // Uses the same change check as the Weekly_Specific binder: 1 gives "Year" and 2 gives "2
        // years".
        val intervalDurationLocal = if (year > 1) "$year years" else "Year"
        if (intervalDurationLocal != repetitionIntervalLabel.value.toString()) {
            repetitionIntervalLabel.value = intervalDurationLocal
                .setTextAppearance(fontSFProTextSemiBold, start = 0)
            repetitionIntervalUnitLabel.value =  "year${if (year > 1) "s" else ""}"

        }
        val daysLabelLocal: String

        if (weekType == 1) {
            // Code 1 with no days gives empty day text. That switches the summary to the "In
            // <months>" form.
            daysLabelLocal = if (weekDays.isNullOrEmpty()) "" else repeatDaysShort(weekDays)
        } else {
            daysLabelLocal = Task.specificDaysTypeName(weekType)
        }

        val weekLabel = "${numberName(week)} $daysLabelLocal"
        var monthsLabelLocal = months.joinToString(", ") { monthName(it) }
        // Only in that form, and with at most one month, the day of scheduleDate is appended, so a
        // single month reads as a date. Several months are joined with ", " and get no day.
        if (months.size <= 1 && weekType == 1 && daysLabelLocal.isEmpty()) {
            monthsLabelLocal += " ${day(date)}"
        }
        // Written as a plain string with no typeface spans, unlike the other binders. With days
        // set, week 1 and year 2, it reads "On the <numberName text> <days> of <months> every 2
        // years".
        repetitionLabelLiveData.value =
            "${if (daysLabelLocal.isEmpty()) "In" else "On the $weekLabel of"} $monthsLabelLocal every ${if(year > 1) "$year years" else "year" }"
    }
}
