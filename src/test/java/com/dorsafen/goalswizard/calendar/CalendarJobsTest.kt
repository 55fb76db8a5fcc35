package com.dorsafen.goalswizard.calendar

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.view.View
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

    private fun today(hour: Int): Long =
        Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Before
    fun setUp() {
        AppLauncher.emptyDatabase()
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
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            AppLauncher.idle()
        }
        assertTrue(done())
    }

    private fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun answerDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        AppLauncher.idle()
    }

    /** More ▸ "Calendar sync". */
    private fun openCalendarSync(main: MainActivity): CalendarsFragment {
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.moreFragment_to_calendarsFragment)
        AppLauncher.idle()
        return AppLauncher.shown(main) as CalendarsFragment
    }

    private fun storedEvents() = runBlocking { CalendarEvent.get().await() }

    /** At 411dp, whose day header is not five whole cells wide, the page opens on today all the same. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun j82TheCalendarShowsTheDaysActivities() {
        AppLauncher.signIn()
        runBlocking { Task(date = Date().removeTime()).apply { name = "Call the bank"; safeTime = "9:00 AM" }.save().await() }
        val main = AppLauncher.launch().get()
        // Today's calendar menu item.
        main.goToCalendarPage()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(CalendarActivity::class.java.name, intent.component?.className)
        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, intent).setup().get()
        AppLauncher.idle()

        val page = ViewModelProvider(calendar)[CalendarPageViewModel::class.java]
        waitFor { page.dataSetLiveData.value?.values?.flatten()?.any { it is Task && it.name == "Call the bank" } == true }
        assertEquals(Date().removeTime()!!.time, page.dayList[calendar.findViewById<ViewPager2>(R.id.day_view_pager).currentItem])
        assertEquals(calendar.getString(R.string.calendar), calendar.toolbar.toolbar.title.toString())

        // The activity is a block at 9:00, beside the hour column, and not the whole day long.
        val block = { ArrayList<View>().also { calendar.window.decorView.findViewsWithText(it, "Call the bank", View.FIND_VIEWS_WITH_TEXT) }.single() }
        waitFor { block().top == 9 * 60 * CalendarEventItem.MINUTE_HEIGHT }
        val hours = calendar.findViewById<View>(R.id.hour_day_view_background)
        assertTrue(IntArray(2).also(block()::getLocationInWindow)[0] >= IntArray(2).also(hours::getLocationInWindow)[0] + hours.width)
        assertTrue(block().height in 1 until 24 * 60 * CalendarEventItem.MINUTE_HEIGHT)
    }

    @Test
    fun j83ImportADeviceCalendarAndTurnItOff() {
        AppLauncher.signIn(Account.Plan.Premium)
        val main = AppLauncher.launch().get()
        val view = openCalendarSync(main).requireView()
        val importSwitch = view.findViewById<SwitchCompat>(R.id.google_calendar_sw)
        val list = view.findViewById<RecyclerView>(R.id.calendar_rv)

        importSwitch.performClick()
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(PrefManager.googleCalendarSync)
        waitFor { rows(list).size == 2 }
        val work = rows(list).single { it.findViewById<TextView>(R.id.list_item_calendars_name).text == "Work" }
        work.findViewById<SwitchCompat>(R.id.list_item_calendars_switch).performClick()
        waitFor { storedEvents().size == 2 }
        assertEquals(setOf("11", "12"), storedEvents().map { it.googleCalendarEventId }.toSet())
        assertTrue(PrefManager.googleCalendarSyncById.contains("\"id\":1"))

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
        assertEquals(1L, PrefManager.googleCalendarById)
        assertEquals("ann@example.com", PrefManager.googleCalendarByCalendarId)
    }
}
