/*
 * Checks which days occurrencesWithRecurringActivities yields an occurrence for under each repeat
 * rule. It also checks how stored TaskOccurrence rows stand in for generated days, both in memory
 * and through occurrencesOfRecurringActivities. The recurring helper fills a Task's repeat fields.
 * occurrenceDays asks about one day at a time and collects the days whose answer is not empty. The
 * day helper takes one-based months and passes toDate the zero-based month it expects.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addHours
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.toDate
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** Which days a recurring task's repeat rule gives occurrences on (Jan 31 2025 is a Friday). */
@RunWith(RobolectricTestRunner::class)
class RecurringOccurrencesTest {

    private fun day(month: Int, dayOfMonth: Int, year: Int = 2025): Date = toDate(year, month - 1, dayOfMonth)

    /**
     * How repeatCount is read depends on the type, as the expected days show. It is the number of
     * days taken for PerWeek, the week step for Weekly, and the month step for Monthly.
     */
    private fun recurring(type: String, repeatDays: String?, repeatCount: Int, start: Date, end: Date? = null, interval: Int = 0) =
        Task(isRecurring = true).apply {
            safeRepeatType = type
            safeRepeatDays = repeatDays
            this.repeatCount = repeatCount
            safeRepetitionInterval = interval
            safeScheduleDate = start
            safeEndDate = end
        }

    /** The days from [from] to [to] on which the task has an occurrence, as "MM/dd". */
    private fun Task.occurrenceDays(from: Date, to: Date): List<String> {
        val days = mutableListOf<String>()
        var d = from
        // The range includes both ends.
        while (!d.after(to)) {
            // No stored occurrences are passed, so only the rule decides each day.
            if (listOf(this).occurrencesWithRecurringActivities(emptyList(), d).isNotEmpty()) days.add(d.toStringFormat("MM/dd"))
            d = d.addDays(1)
        }
        return days
    }

    @Test
    fun dailyRunsFromItsScheduleDateToItsEndDate() {
        // The end date is included, and no day comes before the schedule date even though the
        // range starts Jan 27.
        val task = recurring("PerDay", "1,2,3,4,5,6,7", 1, start = day(1, 30), end = day(2, 2))

        assertEquals(listOf("01/30", "01/31", "02/01", "02/02"), task.occurrenceDays(day(1, 27), day(2, 5)))
    }

    @Test
    fun dailyKeepsToItsWeekdaysMondayBeingOne() {
        // With Monday as 1, "1,2,3,4,5" skips Saturday Feb 1 and Sunday Feb 2.
        val task = recurring("PerDay", "1,2,3,4,5", 1, start = day(1, 29))

        assertEquals(listOf("01/29", "01/30", "01/31", "02/03", "02/04"), task.occurrenceDays(day(1, 29), day(2, 4)))
    }

    @Test
    fun weeklyTakesItsDaysAtTheStartOfEveryIntervalthWeek() {
        // PerWeek takes repeatCount days from the start of each week. In the first week that is
        // Wed Jan 29, the schedule date, and Thu; after that it is Monday and Tuesday.
        val everyWeek = recurring("PerWeek", null, 2, start = day(1, 29), interval = 1)
        val everyOtherWeek = recurring("PerWeek", null, 2, start = day(1, 29), interval = 2)

        assertEquals(listOf("01/29", "01/30", "02/03", "02/04"), everyWeek.occurrenceDays(day(1, 27), day(2, 9)))
        // An interval of 2 skips the week of Feb 3.
        assertEquals(listOf("01/29", "01/30", "02/10", "02/11"), everyOtherWeek.occurrenceDays(day(1, 27), day(2, 16)))
    }

    @Test
    fun specificDaysRepeatEveryNthWeek() {
        val everyWeek = recurring("Weekly", "1,5", 1, start = day(1, 27))
        val everyOtherWeek = recurring("Weekly", "1,5", 2, start = day(1, 27))

        // Jan 27 is a Monday, and "1,5" picks Mondays and Fridays; a repeatCount of 2 skips every
        // other week.
        assertEquals(listOf("01/27", "01/31", "02/03", "02/07"), everyWeek.occurrenceDays(day(1, 27), day(2, 9)))
        assertEquals(listOf("01/27", "01/31", "02/10", "02/14"), everyOtherWeek.occurrenceDays(day(1, 27), day(2, 16)))
    }

    @Test
    fun monthlyFallsOnItsDayOrTheLastDayOfShorterMonths() {
        val onThe31st = recurring("Monthly", "31", 1, start = day(1, 1))
        val everyOtherMonth = recurring("Monthly", "15", 2, start = day(1, 1))

        // A day past the end of a short month falls on its last day: Feb 28 in 2025 and Apr 30.
        // The "15" rule with a step of 2 gives only Jan and Mar.
        assertEquals(listOf("01/31", "02/28", "03/31", "04/30"), onThe31st.occurrenceDays(day(1, 1), day(4, 30)))
        assertEquals(listOf("01/15", "03/15"), everyOtherMonth.occurrenceDays(day(1, 1), day(4, 30)))
    }

    @Test
    fun specificWeekOfMonthFindsTheLastFriday() {
        val task = recurring("Weekly_Specific", "5", 6, start = day(1, 1), interval = 1)

        assertEquals(listOf("01/31", "02/28", "03/28"), task.occurrenceDays(day(1, 1), day(3, 31)))
    }

    @Test
    fun aSubRoutineWithoutARuleOfItsOwnFollowsItsDailyRitual() {
        // The sub-routine has no rule of its own and points to the ritual through dailyRoutineId.
        // Both hold the pair in activitySubRoutines, so it gets the ritual's Mondays and Fridays,
        // but nothing on Sunday Jan 26.
        val ritual = recurring("Weekly", "1,5", 1, start = day(1, 27)).apply { objectId = 1 }
        val subRoutine = Task(isRecurring = true).apply { objectId = 2; dailyRoutineId = 1 }
        listOf(ritual, subRoutine).forEach { it.activitySubRoutines = listOf(ritual, subRoutine) }

        assertEquals(listOf("01/27", "01/31", "02/03"), subRoutine.occurrenceDays(day(1, 26), day(2, 4)))
    }

    @Test
    fun aStoredOccurrenceStandsForTheDayInsteadOfANewOne() {
        // A PerDay rule with empty repeatDays gives every day.
        val task = recurring("PerDay", "", 1, start = day(1, 1)).apply { objectId = 3 }
        val stored = TaskOccurrence(3, status = "Completed", date = day(1, 31).addHours(9))
        val otherTask = TaskOccurrence(4, status = "Completed", date = day(2, 1))

        // The stored row is at 09:00 and the query at 20:00, so the expected match shows that the
        // day, not the time, ties them together.
        val onThe31st = listOf(task).occurrencesWithRecurringActivities(listOf(stored, otherTask), day(1, 31).addHours(20))
        val onThe1st = listOf(task).occurrencesWithRecurringActivities(listOf(stored, otherTask), day(2, 1))

        assertEquals(1, onThe31st.size)
        assertSame(stored, onThe31st[0])
        assertSame(task, stored.task)
        // Task 4's row for Feb 1 is not used, so a fresh occurrence with a null status is made
        // instead.
        assertEquals(listOf(null), onThe1st.map { it.status })
        // Both calls leave their occurrence in task.occurrences.
        assertEquals(listOf(3L, 3L), task.occurrences.map { it.taskId })
    }

    @Test
    fun storedHistoryCoversTheScheduledDaysAcrossAMonthEnd() {
        TestWizard.start()
        // Goes back a month from today's midnight, then back to day 1; for example, on Mar 20 it
        // goes to Feb 20, then 19 days back to Feb 1.
        val firstOfLastMonth = Date().removeTime().addMonths(-1).let { it.addDays(1 - it.toStringFormat("d").toInt()) }
        // The schedule runs from two days before that first to the day after it, so it crosses the
        // end of the month before.
        val task = recurring("PerDay", "", 1, start = firstOfLastMonth.addDays(-2), end = firstOfLastMonth.addDays(1))
        runBlocking {
            task.save().await()
            TaskOccurrence(task.objectId, status = "Completed", date = firstOfLastMonth.addDays(-1)).save().await()
        }

        // Reads the saved task and its stored rows through the database that TestWizard started.
        val history = runBlocking { occurrencesOfRecurringActivities(listOf(task)) }[task.objectId]!!

        // The history holds one entry for each of the four scheduled days, in date order; only the
        // stored day keeps its status.
        assertEquals((-2..1).map { firstOfLastMonth.addDays(it) }, history.map { it.date })
        assertEquals(listOf(null, "Completed", null, null), history.map { it.status })
    }
}
