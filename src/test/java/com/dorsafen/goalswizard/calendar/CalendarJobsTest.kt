/*
 * Robolectric tests for the calendar screens and for calendar sync, run against a fake device
 * calendar. setUp installs two calendars and two of today's events that belong to calendar 1, and
 * grants read and write permission for the calendar. The view tests sign in, seed two timed to-dos
 * and open CalendarActivity from the intent that MainActivity starts. They then compare window
 * positions of the to-do blocks with the hour column and the day headers. The sync tests reach
 * CalendarsFragment through More, flip switches, confirm dialogs and check stored CalendarEvents
 * and PrefManager values. waitFor here fails the test on timeout.
 */
package com.dorsafen.goalswizard.calendar

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarsFragment
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.selectedcalendar.SelectCalendarFragment
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Settings
import androidx.lifecycle.ViewModelProvider
import com.dorsafen.goalswizard.ui.calendar.CalendarActivity
import com.dorsafen.goalswizard.ui.calendar.CalendarEventItem
import com.dorsafen.goalswizard.ui.calendar.CalendarPageViewModel
import com.dorsafen.goalswizard.ui.calendar.TimeUtils
import com.dorsafen.goalswizard.more.Views
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Calendar
import java.util.Date
import org.robolectric.Robolectric
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The calendar jobs (J82, J83, J84), reached from the app's start, with calendars on the device. */
@RunWith(RobolectricTestRunner::class)
class CalendarJobsTest {

    /**
     * Epoch millis of today at hour:00:00.000 in the default time zone; for example, today(9) is
     * 9:00 this morning.
     */
    private fun today(hour: Int): Long =
        Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Before
    fun setUp() {
        AppLauncher.emptyDatabase()
        // Calendars 1 and 2 with events 11 and 12, both on calendar 1. These ids come back as the
        // stored event ids and the saved calendar id below.
        DeviceCalendar.install(
            listOf(
                DeviceCalendar.Calendar(1, "Work", 700, "ann@example.com"),
                DeviceCalendar.Calendar(2, "Holidays", 200, "holidays@example.com")
            ),
            listOf(
                DeviceCalendar.Event(11, 1, "Team meeting", today(9), today(10)),
                DeviceCalendar.Event(12, 1, "Dentist", today(14), today(15))
            )
        )
        shadowOf(AppLauncher.context as Application).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    /** Waits (the app reads the device and the database off the main thread) until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Polls every 20 ms for up to 5 seconds and then asserts the condition, so a timeout fails
        // right here.
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            AppLauncher.idle()
        }
        assertTrue(done())
    }

    /**
     * Measures and lays out the list at exactly 1080 by 1920 so that the RecyclerView creates its
     * rows before they are counted.
     */
    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Clicks the given button of the latest dialog; the cast fails if that dialog is not an
     * AppCompat AlertDialog.
     */
    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppLauncher.idle()
    }

    /** More ▸ "Calendar sync". */
    private fun openCalendarSync(main: MainActivity): CalendarsFragment {
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        // Reaches Calendar sync by its navigation action rather than by tapping a row.
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.moreFragment_to_calendarsFragment)
        AppLauncher.idle()
        return AppLauncher.shown(main) as CalendarsFragment
    }

    private fun storedEvents() = runBlocking { CalendarEvent.get().await() }

    /**
     * A new user's to-dos, "Call the bank" today at 9:00 AM and "Pay the rent" tomorrow at 12:30 PM, then Today's
     * calendar menu item.
     */
    private fun openCalendar(): CalendarActivity {
        AppLauncher.signIn()
        runBlocking {
            // "Call the bank" is saved for today at 9:00 AM, and "Pay the rent" for tomorrow at
            // 12:30 PM.
            Task(date = Date().removeTime()).apply { name = "Call the bank"; safeTime = "9:00 AM" }.save().await()
            Task(date = Date().removeTime()!!.addDays(1)).apply { name = "Pay the rent"; safeTime = "12:30 PM" }.save().await()
        }
        val main = AppLauncher.launch().get()
        // goToCalendarPage only starts an activity, so the started intent is taken from the shadow
        // and checked to name CalendarActivity.
        main.goToCalendarPage()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CalendarActivity::class.java.name, intent.component?.className)
        // setup() drives the activity through create, start and resume with that intent.
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, intent).setup().get()
        AppLauncher.idle()
        val page = ViewModelProvider(calendar)[CalendarPageViewModel::class.java]
        // Returns only once the page's data set holds today's to-do, so each test begins with the
        // data loaded.
        waitFor { page.dataSetLiveData.value?.values?.flatten()?.any { it is Task && it.name == "Call the bank" } == true }
        return calendar
    }

    /** The activity's block the page shows. */
    private fun block(calendar: CalendarActivity, name: String): View =
        ArrayList<View>().also { calendar.window.decorView.findViewsWithText(it, name, View.FIND_VIEWS_WITH_TEXT) }.single { it.isShown }

    /**
     * Positions in window coordinates, so views in different parents can be compared.
     */
    private fun x(view: View) = IntArray(2).also(view::getLocationInWindow)[0]
    private fun y(view: View) = IntArray(2).also(view::getLocationInWindow)[1]

    /** At 411dp, whose day header is not five whole cells wide, the page opens on today all the same. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun j82TheCalendarShowsTheDaysActivities() {
        val calendar = openCalendar()
        val page = ViewModelProvider(calendar)[CalendarPageViewModel::class.java]
        // The current pager item's entry in dayList must be today's midnight millis, which means
        // the page opened on today.
        assertEquals(Date().removeTime()!!.time, page.dayList[calendar.findViewById<ViewPager2>(R.id.day_view_pager).currentItem])
        assertEquals(calendar.getString(R.string.calendar), calendar.toolbar.toolbar.title.toString())

        // The activity is a block at 9:00, beside the hour column, and not the whole day long.
        waitFor { block(calendar, "Call the bank").top == 9 * 60 * CalendarEventItem.MINUTE_HEIGHT }
        // The block must start at or right of the hour column's right edge. Its height must be at
        // least 1 and less than 24 * 60 minutes of height, so it is not drawn as a whole-day
        // block.
        val hours = calendar.findViewById<View>(R.id.hour_day_view_background)
        assertTrue(x(block(calendar, "Call the bank")) >= x(hours) + hours.width)
        assertTrue(block(calendar, "Call the bank").height in 1 until 24 * 60 * CalendarEventItem.MINUTE_HEIGHT)
    }

    /**
     * In landscape the week page's days lie under their headers at the hours' marks; the month page's day shows its
     * blocks as wide as the day.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    fun j82InLandscapeTheWeekAndMonthPagesShowTheActivities() {
        val calendar = openCalendar()
        val page = ViewModelProvider(calendar)[CalendarPageViewModel::class.java]
        val headers = calendar.findViewById<RecyclerView>(R.id.week_header_view_recycler_view)
        // A width above zero shows that the block has been laid out.
        waitFor { block(calendar, "Call the bank").width > 0 }
        // Scrolled to the morning: the 9 o'clock hour label lies beside today's block.
        (block(calendar, "Call the bank").parent.parent.parent as View).scrollTo(0, 8 * 60 * CalendarEventItem.MINUTE_HEIGHT)
        AppLauncher.idle()
        // Finds the hour label whose text TimeUtils gives for 9:00 today; !! fails if no such view
        // is shown.
        val nine = Views.withText(calendar.window.decorView, TimeUtils.getDayViewTimeString(calendar, today(9)))!!
        assertEquals(y(nine), y(block(calendar, "Call the bank")))
        // Day offset 0 is today and 1 is tomorrow. Each header is found through the index of that
        // day's midnight in dayList, and !! fails if that header is not bound.
        for ((name, day) in listOf("Call the bank" to 0, "Pay the rent" to 1)) {
            val header = headers.findViewHolderForAdapterPosition(page.dayList.indexOf(Date().removeTime()!!.addDays(day).time))!!.itemView
            // The block must lie wholly within its day header's horizontal span.
            assertTrue(name, x(block(calendar, name)) >= x(header) && x(block(calendar, name)) + block(calendar, name).width <= x(header) + header.width)
        }

        calendar.toolbar.monthMode.performClick()
        AppLauncher.idle()
        waitFor { block(calendar, "Call the bank").width > 0 }
        val pager = calendar.findViewById<ViewPager2>(R.id.month_view_pager)
        val hours = (pager.parent as ViewGroup).findViewById<View>(R.id.hour_day_view_background)
        // In month mode the block fills the pager's width minus the hour column's width.
        assertEquals(pager.width - hours.width, block(calendar, "Call the bank").width)
    }

    @Test
    fun j83ImportADeviceCalendarAndTurnItOff() {
        AppLauncher.signIn(Account.Plan.Premium)
        val main = AppLauncher.launch().get()
        val view = openCalendarSync(main).requireView()
        val importSwitch = view.findViewById<SwitchCompat>(R.id.google_calendar_sw)
        val list = view.findViewById<RecyclerView>(R.id.calendar_rv)

        // The first click and confirmation turn sync on. The list then shows one row per device
        // calendar.
        importSwitch.performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PrefManager.googleCalendarSync)
        waitFor { rows(list).size == 2 }
        val work = rows(list).single { it.findViewById<TextView>(R.id.list_item_calendars_name).text == "Work" }
        // Turning on Work stores its two events, 11 and 12, and records calendar 1 in the sync
        // preference string.
        work.findViewById<SwitchCompat>(R.id.list_item_calendars_switch).performClick()
        waitFor { storedEvents().size == 2 }
        assertEquals(setOf("11", "12"), storedEvents().map { it.googleCalendarEventId }.toSet())
        assertTrue(PrefManager.googleCalendarSyncById.contains("\"id\":1"))

        // The second click and confirmation turn sync off. This removes every stored event, resets
        // the flag and leaves the id string empty.
        importSwitch.performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        waitFor { storedEvents().isEmpty() }
        assertEquals(false, PrefManager.googleCalendarSync)
        assertEquals("", PrefManager.googleCalendarSyncById)
    }

    @Test
    fun j84NewActivitiesGoToTheChosenGoogleCalendar() {
        AppLauncher.signIn(Account.Plan.Premium)
        val main = AppLauncher.launch().get()
        val view = openCalendarSync(main).requireView()

        view.findViewById<SwitchCompat>(R.id.app_settings_calendar_switch).performClick()
        // The setting is saved and the calendar service readied on two threads: both are waited for.
        waitFor { runBlocking { Settings.get().await() }.firstOrNull()?.googleCalendar == true && PrefManager.isGoogleAuthorized }
        assertTrue(PrefManager.isGoogleAuthorized)

        view.findViewById<View>(R.id.select_google_calendar_container).performClick()
        AppLauncher.idle()
        val picker = AppLauncher.shown(main) as SelectCalendarFragment
        val list = picker.requireView().findViewById<RecyclerView>(R.id.google_calendar_r_v)
        // Only calendars the user may write to are offered.
        waitFor { rows(list).size == 1 }
        rows(list).single().performClick()
        // The picked row stores calendar 1's id together with the owner string that setUp gave
        // calendar 1.
        assertEquals(1L, PrefManager.googleCalendarById)
        assertEquals("ann@example.com", PrefManager.googleCalendarByCalendarId)
    }
}
