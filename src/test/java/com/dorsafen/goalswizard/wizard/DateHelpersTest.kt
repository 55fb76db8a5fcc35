/*
 * Checks the date helpers against calendar-day boundaries, with the default zone pinned to
 * America/New_York so that a clock change falls inside the tested spans. Each case builds a date,
 * shifts it, and compares a string formatted from the result. A helper that adds fixed 24-hour
 * spans instead of calendar days would show up here as a wrong hour around Mar 9 2025.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMilliseconds
import com.dorsafen.goalswizard.extensions.getDaysBetween
import com.dorsafen.goalswizard.extensions.toDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.TimeZone

/** Day and year boundaries in the date helpers, in a zone with daylight saving (clocks go forward on Mar 9 2025). */
@RunWith(RobolectricTestRunner::class)
class DateHelpersTest {

    /**
     * Read when the instance is built, before setUp changes the default, so tearDown can give
     * later tests back their usual zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun setUp() = TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Formats down to the millisecond, so an hour lost at the clock change shows as 23:00 on the
     * day before instead of 00:00.
     */
    private fun stamp(date: Date) = date.toStringFormat("MM/dd/yyyy HH:mm:ss.SSS")

    @Test
    fun addDaysKeepsTheTimeOfDayOverAYearEndAndAClockChange() {
        assertEquals("01/01/2025", "12/31/2024".toDate()!!.addDays(1).toStringFormat("MM/dd/yyyy"))
        assertEquals("12/31/2024", toDate(2025, 0, 1).addDays(-1).toStringFormat("MM/dd/yyyy"))
        // 2024 is a leap year, so 366 days from Jan 1 2024 land on Jan 1 2025.
        assertEquals("01/01/2025 00:00:00.000", stamp(toDate(2024, 0, 1).addDays(366)))
        // Mar 8 to Mar 10 spans the spring-forward night and is only 47 hours long, so adding 48
        // hours of milliseconds would end at 01:00, not midnight.
        assertEquals("03/10/2025 00:00:00.000", stamp(toDate(2025, 2, 8).addDays(2)))
    }

    @Test
    fun removeTimeGivesTheMidnightThatStartsTheDay() {
        assertEquals("12/31/2024 00:00:00.000", stamp(toDate(2025, 0, 1).addMilliseconds(-1).removeTime()))
        // Mar 9 is 23 hours long, so one millisecond before Mar 10 midnight is still Mar 9, and
        // removeTime must give Mar 9 at 00:00.
        assertEquals("03/09/2025 00:00:00.000", stamp(toDate(2025, 2, 9).addDays(1).addMilliseconds(-1).removeTime()))
        assertEquals(null, removeTime(null))
    }

    @Test
    fun todayAndYesterdayTurnAtMidnight() {
        // Built from the real clock, so these checks hold on whatever day the test runs.
        val midnight = Date().removeTime()
        val lastInstantOfYesterday = midnight.addMilliseconds(-1)

        assertTrue(midnight.isToday())
        assertTrue(isToday(midnight.addDays(1).addMilliseconds(-1)))
        assertFalse(isToday(lastInstantOfYesterday))
        assertTrue(isYesterday(lastInstantOfYesterday))
        assertTrue(isYesterday(midnight.addDays(-1)))
        assertFalse(isYesterday(midnight.addDays(-1).addMilliseconds(-1)))
        assertFalse(isYesterday(midnight))
        assertTrue(isFuture(midnight.addDays(1)))
        assertFalse(isFuture(midnight.addDays(1).addMilliseconds(-1)))
    }

    @Test
    fun getDaysBetweenCountsCalendarDays() {
        // Dec 25 2024 to Jan 1 2025 crosses the year end and gives 7; the reverse order gives -7.
        assertEquals(7L, toDate(2024, 11, 25).getDaysBetween(toDate(2025, 0, 1)))
        assertEquals(-7L, toDate(2025, 0, 1).getDaysBetween(toDate(2024, 11, 25)))
        // Mar 8 to 15 is an hour short of 7 days and Nov 1 to 8 is an hour over, because of the
        // clock changes; both must still count 7.
        assertEquals(7L, toDate(2025, 2, 8).getDaysBetween(toDate(2025, 2, 15)))
        assertEquals(7L, toDate(2025, 10, 1).getDaysBetween(toDate(2025, 10, 8)))
    }
}
