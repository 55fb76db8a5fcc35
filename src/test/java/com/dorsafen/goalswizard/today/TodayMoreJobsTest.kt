/*
 * Drives the Today screens of MainActivity under Robolectric, with one user journey per test. Each
 * test starts from an emptied database and signs in. It then stores to-dos or routines straight
 * through Task.save() and launches the activity. Next it clicks views, or calls menu handlers with
 * RoboMenuItem, and polls with waitUntil until the UI or the stored Task shows the change.
 * RecyclerView rows only exist after a measure and layout pass, so every read of a list first goes
 * through row(list, 0). Navigation is checked with AppLauncher.destination, and stored state with
 * a fresh Task.get() read rather than the objects the test holds.
 */
package com.dorsafen.goalswizard.today

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.texts
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimePickerDialog
import com.dorsafen.goalswizard.dialogs.PersonalGuidanceDialogFragment
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.today.TodayTestSupport.row
import com.dorsafen.goalswizard.today.TodayTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.today.TodayFragment
import com.dorsafen.goalswizard.ui.main.today.TodayViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.today.planmyday.PlanMyDayFragment
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperFragment
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.getSecond
import com.dorsafen.goalswizard.wizard.removeTime
import java.time.Duration
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** Plan my day, Today's pop-ups, the calendar-import entry, timing an activity and the day picker (J63, J66-J68, J59). */
@RunWith(RobolectricTestRunner::class)
class TodayMoreJobsTest {

    /**
     * Runs before each test, so tasks saved by one test never reach another test's Today list.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * This is a getter, so each access builds a new Date for the current day with its time
     * removed. Comparisons such as stored(rent).date?.removeTime() == today only hold because both
     * sides are truncated.
     */
    private val today: Date get() = Date().removeTime()

    private fun signedIn() = AppLauncher.signIn(Account.Plan.Free)

    /**
     * runBlocking makes the save finish before the test goes on. The id returned by save() is
     * written back into objectId, which stored() later matches on. The default date puts the to-do
     * on today's list.
     */
    private fun toDo(name: String, date: Date = today): Task = runBlocking {
        Task(date = date, isRecurring = false).apply {
            this.name = name
            objectId = save().await()
        }
    }

    /**
     * Reads the task back from storage. single throws when no stored task, or more than one, has
     * this objectId, so a lost or doubled save fails the test here.
     */
    private fun stored(task: Task): Task = runBlocking { Task.get().await().single { it.objectId == task.objectId } }

    /**
     * The cast throws ClassCastException if another destination is on screen, so callers use this
     * only while Today is shown.
     */
    private fun todayList(main: MainActivity): RecyclerView =
        (AppLauncher.shown(main) as TodayFragment).requireView().findViewById(R.id.rv_today)

    /** What the Today list shows, once its rows are laid out. */
    private fun shownOnToday(main: MainActivity): List<String> {
        val list = todayList(main)
        // The returned row is ignored; the call only lays the list out so that its children exist
        // before texts reads them.
        row(list, 0)
        return texts(list)
    }

    /** The row of [list] that shows [name]. */
    private fun rowOf(list: RecyclerView, name: String): View? {
        row(list, 0)
        // Only children laid out within the 1080 by 4000 area that row() uses are searched.
        // contains compares whole strings from texts, so a row matches only when one of its
        // visible TextViews shows exactly name. The first such row wins.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).contains(name) }
    }

    /** Today > Morning Routine > Next: the "Plan your day" page, as a user reaches it. */
    private fun openPlanMyDay(): MainActivity {
        val main = AppLauncher.launch().get()
        // Waits for Today to attach its list adapter, so the clicks below land on a screen that is
        // set up.
        assertTrue(waitUntil { todayList(main).adapter != null })
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        // Each click is followed by idle so that its navigation has run before AppLauncher.shown
        // looks up the next fragment.
        AppLauncher.idle()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_next).performClick()
        AppLauncher.idle()
        return main
    }

    @Test
    fun j63PlanMyDayPlansAnEarlierToDoForToday() {
        signedIn()
        // Dated two days back, so this to-do is not on today's list until the plan page moves it
        // there.
        val rent = toDo("Pay the rent", today.addDays(-2))
        val main = openPlanMyDay()
        assertEquals(R.id.planMyDayFragment, AppLauncher.destination(main))

        val plan = AppLauncher.shown(main) as PlanMyDayFragment
        val list = plan.requireView().findViewById<RecyclerView>(R.id.rv_plan_my_day)
        assertTrue(waitUntil { rowOf(list, "Pay the rent") != null })
        // Checking the box on this page is what moves the stored date; date is nullable, hence the
        // ?. in the wait.
        rowOf(list, "Pay the rent")!!.findViewById<View>(R.id.iv_checkbox).performClick()
        assertTrue(waitUntil { stored(rent).date?.removeTime() == today })

        // Calls the fragment's menu handler directly, with a fake MenuItem that carries the done
        // id.
        plan.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        assertTrue(waitUntil { shownOnToday(main).contains("Pay the rent") })
    }

    @Test
    fun activitiesAddedFromPlanMyDayShowThereWhenThePageIsBack() {
        signedIn()
        val main = openPlanMyDay()
        // Looks the fragment and its list up again on each call, because the shown fragment may be
        // a new instance after the round trip through the details screen.
        fun plan(): RecyclerView = (AppLauncher.shown(main) as PlanMyDayFragment).requireView().findViewById(R.id.rv_plan_my_day)
        for (name in listOf("Order flowers", "Buy stamps")) {
            assertTrue(waitUntil { rowOf(plan(), main.getString(R.string.add_activity_for_today)) != null })
            // The add row is found by its label text, then the button inside it is clicked.
            rowOf(plan(), main.getString(R.string.add_activity_for_today))!!.findViewById<View>(R.id.btn_add_activity).performClick()
            AppLauncher.idle()
            // The name field is looked up from the activity, because ActivityDetailsFragment is
            // the shown destination at this point.
            main.findViewById<android.widget.EditText>(R.id.et_name).setText(name)
            (AppLauncher.shown(main) as ActivityDetailsFragment).onOptionsItemSelected(RoboMenuItem(R.id.done))
            AppLauncher.idle()
            // Saving the details returns to the plan page rather than to Today.
            assertEquals(R.id.planMyDayFragment, AppLauncher.destination(main))
            assertTrue(waitUntil { rowOf(plan(), name) != null })
        }
        // Checked after the second round, so the first activity must have survived a second trip
        // away from the page.
        assertTrue(rowOf(plan(), "Order flowers") != null)

        rowOf(plan(), "Order flowers")!!.findViewById<View>(R.id.iv_checkbox).performClick()
        // Checking the box marks the stored task completed. single throws if the two names were
        // saved under one name twice.
        assertTrue(waitUntil { runBlocking { Task.get().await() }.single { it.name == "Order flowers" }.isCompleted })
        // A completed activity leaves the page while the other one stays.
        assertTrue(waitUntil { rowOf(plan(), "Order flowers") == null && rowOf(plan(), "Buy stamps") != null })
    }

    @Test
    fun j66AfterASyncTodayOffersPersonalGuidanceUntilDeclined() {
        // A Free account is offered it only from its fifth day on.
        AppLauncher.signIn(Account.Plan.Pro)
        val main = AppLauncher.launch().get()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        // Gives null while no such dialog is added.
        fun guidance() = main.supportFragmentManager.fragments.filterIsInstance<PersonalGuidanceDialogFragment>().firstOrNull()
        // The pull-to-refresh's sync (no server answers here); after any sync Today may offer the coaching.
        Wizard.instance.forceSync()
        assertTrue(waitUntil { guidance()?.dialog?.isShowing == true })

        guidance()!!.requireView().findViewById<View>(R.id.decline_offer_tv).performClick()
        AppLauncher.idle()
        // Declining is kept in PrefManager, which is what stops the offer after later syncs.
        assertTrue(PrefManager.personalGuidanceDisabled)
        Wizard.instance.forceSync()
        // The lambda never holds, so all 200 rounds of waitUntil run: 200 looper advances of 16 ms
        // and 200 sleeps of 20 ms. The false result is ignored.
        waitUntil { false } // the whole wait, for the second sync to end
        // != true accepts both "no dialog" and "dialog added but not showing".
        assertTrue(guidance()?.dialog?.isShowing != true)
    }

    @Test
    fun j67AnEmptyTodayOffersTheCalendarImport() {
        signedIn()
        val main = AppLauncher.launch().get()
        // This local today shadows the date property for the rest of this test.
        val today = AppLauncher.shown(main) as TodayFragment
        val empty = today.requireView().findViewById<View>(R.id.empty_list_container)
        // Nothing has been stored since the database was emptied, so the empty-list container is
        // expected to appear.
        assertTrue(waitUntil { empty.visibility == View.VISIBLE })
        today.requireView().findViewById<View>(R.id.import_calendar_events_tv).performClick()
        AppLauncher.idle()
        assertEquals(R.id.calendars_fragment, AppLauncher.destination(main))
    }

    /** The Today row of [name] once shown, its menu, and "start activity" in it. */
    private fun startFromItsRow(main: MainActivity, name: String) {
        assertTrue(waitUntil { rowOf(todayList(main), name) != null })
        rowOf(todayList(main), name)!!.findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        // The context menu is found by its fragment tag; the cast throws if that menu is not
        // shown.
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        // The click goes to the textView inside the start_activity entry, not to the entry itself.
        menu.requireView().findViewById<View>(R.id.start_activity).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    @Test
    fun j68TheStopwatchTimeOfAnActivityIsInTheTimeLog() {
        signedIn()
        val task = toDo("Practice piano")
        val main = AppLauncher.launch().get()
        startFromItsRow(main, "Practice piano")
        // Starting the activity navigates to a destination whose id is R.id.start_activity.
        assertEquals(R.id.start_activity, AppLauncher.destination(main))

        val timekeeper = AppLauncher.shown(main) as TimekeeperFragment
        // The pager's first page, the stopwatch (FragmentStateAdapter tags its pages "f" + position).
        fun stopwatch(): View? = main.supportFragmentManager.findFragmentByTag("f0")?.view
        assertTrue(waitUntil { stopwatch() != null })
        stopwatch()!!.findViewById<View>(R.id.action_start).performClick()
        // Advances the main looper by 90 s of simulated time, so the stopwatch runs without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        stopwatch()!!.findViewById<View>(R.id.action_pause).performClick()
        // kept is whatever getSecond gives for the label once paused. The assertion accepts 80 to
        // 90 and prints the value on failure.
        val kept = stopwatch()!!.findViewById<TextView>(R.id.label_text_time).text.toString().getSecond()
        assertTrue("$kept", kept in 80..90)
        timekeeper.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // The wait's result is ignored; the assertEquals below reports both values on failure, and
        // its 0.0 delta demands an exact match.
        waitUntil { stored(task).targetValue == kept.toDouble() }
        assertEquals(kept.toDouble(), stored(task).targetValue, 0.0)
        // The timekeeper closes once its save is done.
        AppLauncher.idleUntil { AppLauncher.destination(main) == R.id.navigation_today }

        (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.time_log))
        // Opening the time log from Today's menu shows a list with one row per timed activity.
        AppLauncher.idle()
        val log = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.rv_time_log)
        // For a stored time of 80 to 90 seconds, the row is expected to show exactly "1m".
        assertTrue(waitUntil { rowOf(log, "Practice piano")?.let { texts(it).contains("1m") } == true })
    }

    /** The stopwatch's time picker left open while the activity is recreated (a rotation): the copy left closes, and the app shows the kept tab, Today. */
    @Test
    fun theTimePickerOpenAcrossARecreationCloses() {
        signedIn()
        toDo("Practice piano")
        // The controller is kept because recreateClosesThe needs it to recreate the activity.
        val controller = AppLauncher.launch()
        val main = controller.get()
        startFromItsRow(main, "Practice piano")
        assertTrue(waitUntil { main.supportFragmentManager.findFragmentByTag("f0")?.view != null })
        // Clicking the time container opens the TimePickerDialog that the next call expects to
        // close.
        main.supportFragmentManager.findFragmentByTag("f0")!!.requireView().findViewById<View>(R.id.timekeeper_time_container).performClick()
        AppLauncher.idle()
        // Recreates the activity with the picker open and checks that the picker's copy closes and
        // that Today is the destination.
        AppLauncher.recreateClosesThe(TimePickerDialog::class.java, controller, R.id.navigation_today)
    }

    @Test
    fun j59TheDayPickerListsTomorrowsItems() {
        signedIn()
        toDo("Call the bank")
        // Dated tomorrow, so the Today list for the current day must not show it.
        toDo("See the dentist", today.addDays(1))
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { shownOnToday(main).contains("Call the bank") })
        assertFalse(shownOnToday(main).contains("See the dentist"))

        val picker = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.day_picker_gw_pw)
        // The "d" pattern gives the day of the month without a leading zero, for example "5" on
        // the fifth, which is then matched against tv_day_number.
        val tomorrow = android.text.format.DateFormat.format("d", today.addDays(1)).toString()
        fun tomorrowView(): View? {
            // Lays the picker out at an exact 1080 by 200 so its day views exist before they are
            // searched.
            picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            picker.layout(0, 0, 1080, 200)
            return (0 until picker.childCount).map { picker.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tv_day_number).text.toString() == tomorrow }
        }
        assertTrue(waitUntil { tomorrowView() != null })
        // Selecting a day switches the list to that day's items only, as the next two assertions
        // check.
        tomorrowView()!!.performClick()

        assertTrue(waitUntil { shownOnToday(main).contains("See the dentist") })
        assertFalse(shownOnToday(main).contains("Call the bank"))
    }

    @Test
    fun completingOneOfTwoToDosMakesTheDayHalfDone() {
        signedIn()
        toDo("Call the bank")
        toDo("Water the plants")
        val main = AppLauncher.launch().get()
        // Reads the LiveData value directly without observing it, so the value is only as fresh as
        // the view model's last update.
        val performance = ViewModelProvider(main)[TodayViewModel::class.java].dailyPerformanceLiveData
        assertTrue(waitUntil { shownOnToday(main).containsAll(listOf("Call the bank", "Water the plants")) })
        // With two to-dos and none done, the day's performance is 0.
        assertEquals(0f, performance.value)

        rowOf(todayList(main), "Water the plants")!!.findViewById<View>(R.id.ib_icon).performClick()
        // One of two done gives 1 / 2 = 0.5f.
        assertTrue(waitUntil { performance.value == 0.5f })
    }

    @Test
    fun theDaysRoutineOccurrenceIsListedAndADoneToDoIsUnderDone() {
        signedIn()
        runBlocking {
            // A PerDay routine scheduled from today, so an occurrence of it belongs to today's
            // list.
            Task(date = today, isRecurring = true).apply {
                name = "Morning run"
                safeRepeatType = "PerDay"
                safeScheduleDate = today
            }.save().await()
        }
        // A one-off to-do stored as already completed.
        runBlocking { toDo("Call the bank").apply { status = "Completed" }.save().await() }
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { shownOnToday(main).containsAll(listOf("Morning run", "Call the bank")) })
        val shown = shownOnToday(main)
        // Position of the Done header text. If the header is missing, indexOf gives -1 and the
        // comparison below fails.
        val done = shown.indexOf(AppLauncher.context.getString(R.string.done))
        // The routine must sit above the Done header and the completed to-do below it; on failure
        // the message prints the whole list.
        assertTrue(shown.toString(), shown.indexOf("Morning run") < done && done < shown.indexOf("Call the bank"))
    }

    /** Sort > Custom compares a to-do's order with a routine occurrence's in the same section (fault: Long against Int). */
    @Test
    fun customSortListsAToDoAndARoutineOfTheSameSection() {
        signedIn()
        runBlocking {
            // Same time and the same Evening day part as the routine below, so both fall in one
            // section.
            toDo("Read a book").apply { safeTime = "8:00 PM"; dayParts = listOf("Evening") }.save().await()
            Task(date = today, isRecurring = true).apply {
                name = "Evening walk"
                safeRepeatType = "PerDay"
                safeScheduleDate = today
                safeTime = "8:00 PM"
                dayParts = listOf("Evening")
            }.save().await()
        }
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { shownOnToday(main).containsAll(listOf("Read a book", "Evening walk")) })

        (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.display_options))
        AppLauncher.idle()
        // Found by its fragment tag; the cast throws if the options dialog is not shown.
        val options = main.supportFragmentManager.findFragmentByTag("DisplayOptionsDialogFragment") as DialogFragment
        val rows = options.requireView().findViewById<RecyclerView>(R.id.rv_display_options)
        // Lays the options list out so its rows can be searched.
        row(rows, 0)
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(main.getString(R.string.opt_custom)) }.performClick()
        // first throws if no laid-out row shows the Custom label.
        AppLauncher.idle()

        // Picking Custom closes the dialog, and both items must still be listed once the list is
        // sorted again.
        assertTrue(waitUntil { !options.isAdded && shownOnToday(main).containsAll(listOf("Read a book", "Evening walk")) })
    }
}
