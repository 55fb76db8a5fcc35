/*
 * Tests the Activities and Goals lists by seeding the database directly, opening a tab in
 * MainActivity and acting on the rows a user sees. Rows are found by their texts through
 * AppLauncher.texts, which is why the tall screen qualifier matters: only rows laid out as
 * RecyclerView children can be found. Actions go through row views (check icon, options button,
 * context menu item, touch drag), and results are polled both in the stored tasks and on screen.
 * With signedIn, the first helper a test calls chooses the plan, and later calls keep it.
 */
package com.dorsafen.goalswizard.activities

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesTabFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.wizard.Wizard
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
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
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The Activities tab's lists (issue 8): browsing the To-do and Recurring pages (J40), ticking an item (J45), the
 * row's context menu (J46) and the Free plan's summaries that cut the lists (J52). A tall screen, so a list lays
 * out all its rows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ActivitiesListJobsTest {

    /**
     * Each test starts empty, so the single() reads of tasks see only that test's data.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    private val today: Date get() = removeTime(Date())!!

    /** Signed in, once a test: its first to-do or routine, or its tab, signs in (on the Free plan unless asked). */
    private fun signedIn(plan: Account.Plan = Account.Plan.Free) {
        if (Account.currentAccount() == null) AppLauncher.signIn(plan)
    }

    /**
     * Goes through signedIn, so a plan passed here is ignored if a to-do or routine has already
     * signed in.
     */
    private fun openTab(tab: Int, plan: Account.Plan = Account.Plan.Free): MainActivity {
        signedIn(plan)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = tab
        AppLauncher.idle()
        return main
    }

    /**
     * Page 1 of the pager is the Recurring page. The page fragment is then picked by its
     * isRecurring argument, not by its position.
     */
    private fun page(main: MainActivity, recurring: Boolean): ActivitiesTabFragment {
        if (recurring) {
            main.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
            AppLauncher.idle()
        }
        return AppLauncher.shown(main).childFragmentManager.fragments.filterIsInstance<ActivitiesTabFragment>()
            .first { it.requireArguments().getBoolean("isRecurring") == recurring }
    }

    /**
     * A to-do dated today with an optional status string. It is saved before any screen opens, so
     * the lists load it.
     */
    private fun toDo(name: String, status: String? = null): Task {
        signedIn()
        return Task(date = today).apply { this.name = name; this.status = status }.also { runBlocking { it.save().await() } }
    }

    private fun routine(name: String): Task {
        signedIn()
        // A routine repeating per day on all seven day numbers, starting today.
        return Task(isRecurring = true).apply {
            this.name = name
            safeRepeatType = "PerDay"
            safeRepeatDays = "1,2,3,4,5,6,7"
            safeScheduleDate = today
        }.also { runBlocking { it.save().await() } }
    }

    private fun tasks(): List<Task> = runBlocking { Task.get().await().filter { !it.isTemplate } }

    /**
     * Polls every 50 ms with the app idled, for up to 10 seconds. It returns the final check so
     * callers can assert on it.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
        return condition()
    }

    private fun list(page: ActivitiesTabFragment) = page.requireView().findViewById<RecyclerView>(R.id.rv_activities)

    /**
     * Holds only the children the RecyclerView has laid out; rows off screen are missing, hence
     * the tall screen.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** The list row that shows this text. */
    private fun row(page: ActivitiesTabFragment, text: String): View {
        val list = list(page)
        // Matches a whole text of the row, not a substring.
        waitFor { rows(list).any { row -> AppLauncher.texts(row).contains(text) } }
        return rows(list).first { row -> AppLauncher.texts(row).contains(text) }
    }

    /** The rows that show a task (they have the options button). */
    private fun taskRows(list: RecyclerView) = rows(list).filter { it.findViewById<View>(R.id.ib_options_menu) != null }

    /** The row's options button, then an item of the context menu it opens. */
    private fun contextMenu(main: MainActivity, row: View, itemId: Int) {
        row.findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        // The menu is a DialogFragment found by its tag, and the click goes to the textView inside
        // the chosen item.
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        menu.requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    /** The row's check icon; the row turns over before the tick is told. */
    private fun tick(row: View) {
        row.findViewById<View>(R.id.ib_icon).performClick()
        // Advances the main looper clock by 600 ms so that the delayed work posted by the row's
        // turn runs and the tick is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /** The display options of the To-do page: one more status shown. */
    private fun showInTheToDoList(main: MainActivity, status: String) {
        (AppLauncher.shown(main) as ActivitiesFragment).onOptionsItemSelected(RoboMenuItem(R.id.display_options))
        AppLauncher.idle()
        // The options dialog is found among the fragments, and exactly one must be visible.
        // Clicking the status row adds that status to what the page shows.
        val dialog = main.supportFragmentManager.fragments.filterIsInstance<DisplayOptionsDialogFragment>().single { it.isVisible }
        val options = dialog.requireView().findViewById<RecyclerView>(R.id.rv_display_options)
        rows(options).first { AppLauncher.texts(it).contains(status) }.performClick()
        AppLauncher.idle()
    }

    private fun latestDialogMessage(): String =
        ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() ?: ""

    @Test
    fun j40TheToDoAndRecurringPagesListTheirOwnItems() {
        // One to-do and one routine, each expected on its own page only.
        toDo("Dentist")
        routine("Swim")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        row(toDos, "Dentist")
        assertFalse(AppLauncher.texts(list(toDos)).contains("Swim"))
        val recurring = page(main, recurring = true)
        row(recurring, "Swim")
        assertFalse(AppLauncher.texts(list(recurring)).contains("Dentist"))
        // Switching to the Recurring page stores 1 as the selected page.
        assertEquals(1, PrefManager.selectedActivityTab)
    }

    @Test
    fun theToDoListStillShowsAfterTheDetailsAndAnotherTab() {
        toDo("Dentist")
        val main = openTab(R.id.navigation_activities)
        (AppLauncher.shown(main) as ActivitiesFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        main.onBackPressed()
        AppLauncher.idle()
        assertTrue(waitFor { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Dentist") })
        main.binding.navView.selectedItemId = R.id.navigation_today
        AppLauncher.idle()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        AppLauncher.idle()
        assertTrue(waitFor { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Dentist") })
    }

    @Test
    fun eachToDoRowShowsOnlyItsOwnSubTasks() {
        val rent = toDo("Pay rent")
        // Two sub-tasks with orders 0 and 1, both under the rent to-do; the other to-do has none.
        runBlocking { listOf("Find IBAN", "Transfer").forEachIndexed { i, name -> SubTasks(name, i, rent.objectId).save().await() } }
        toDo("Call mom")
        val toDos = page(openTab(R.id.navigation_activities), recurring = false)
        assertTrue(AppLauncher.texts(row(toDos, "Pay rent")).contains("0/2 Subtasks Done"))
        // The other row's sub-task counter is not shown at all.
        assertFalse(row(toDos, "Call mom").findViewById<View>(R.id.tv_sub_task_count).isShown)
    }

    @Test
    fun j45TickingAToDoCompletesIt() {
        val task = toDo("Water the plants")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        tick(row(toDos, "Water the plants"))
        assertTrue(waitFor { tasks().single().status == "Completed" })
        // Completion also stamps today's date without the time.
        assertEquals(today, tasks().single { it.objectId == task.objectId }.completedDate)
        // The page shows active to-dos only: the completed one leaves it.
        assertTrue(waitFor { !AppLauncher.texts(list(toDos)).contains("Water the plants") })
    }

    @Test
    fun j46HoldFromTheContextMenuPutsAToDoOnHold() {
        toDo("Renew the passport")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        contextMenu(main, row(toDos, "Renew the passport"), R.id.hold_todo)
        assertTrue(waitFor { tasks().single().isOnHold })
    }

    @Test
    fun j52TheFreeToDoListShowsFiveWithTheUpgradeSummary() {
        // Six active to-dos on Free: the summary reports 6, yet only 5 task rows are listed.
        repeat(6) { toDo("To-do $it") }
        val main = openTab(R.id.navigation_activities)
        val list = list(page(main, recurring = false))
        val summary = "Your Free account is limited to 5 Todos.\nYou already have 6 'active' Todos.\n" +
            "To set and track additional todos please Upgrade your account"
        assertTrue(waitFor { AppLauncher.texts(list).contains(summary) })
        assertEquals(5, taskRows(list).size)
    }

    @Test
    fun j52TheFreeGoalsListShowsThreeWithTheUpgradeSummary() {
        signedIn()
        runBlocking {
            // Three active major goals and one completed goal, which the summary counts separately
            // as 3 active and 1 completed.
            repeat(3) { Goal(name = "Goal $it", major = true).save().await() }
            Goal(name = "Goal 3", major = true).apply { status = "Completed" }.save().await()
        }
        val main = openTab(R.id.navigation_goals)
        val list = (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<RecyclerView>(R.id.rv_goals)
        val summary = "Your Free account is limited to 3 Goals.\nYou already have 3 'active', 1 'completed' Goals.\n" +
            "To see all your goals, Upgrade your account"
        assertTrue(waitFor { AppLauncher.texts(list).contains(summary) })
    }

    @Test
    fun thePremiumToDoListIsNotCut() {
        // Premium is signed in before the to-dos are made, because their own signedIn call would
        // otherwise fix Free.
        signedIn(Account.Plan.Premium)
        repeat(6) { toDo("To-do $it") }
        val main = openTab(R.id.navigation_activities, Account.Plan.Premium)
        val list = list(page(main, recurring = false))
        assertTrue(waitFor { taskRows(list).size == 6 })
        // No row may start with the Free summary text.
        assertFalse(AppLauncher.texts(list).any { it.startsWith("Your Free account") })
    }

    @Test
    fun tickingACompletedToDoReopensIt() {
        toDo("Water the plants", status = "Completed")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        // The display options show the completed to-dos too.
        showInTheToDoList(main, "Completed")
        tick(row(toDos, "Water the plants"))
        // Ticking a completed to-do sets it back to Not Started.
        assertTrue(waitFor { tasks().single().status == "Not Started" })
    }

    @Test
    fun holdOnAToDoOnHoldReactivatesIt() {
        toDo("Renew the passport", status = "On Hold")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        showInTheToDoList(main, "On Hold")
        val row = row(toDos, "Renew the passport")
        row.findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        // On an on-hold to-do, the hold item shows the reactivate string, and choosing it sets the
        // status to Not Started.
        assertTrue(AppLauncher.texts(menu.requireView().findViewById(R.id.hold_todo)).contains(main.getString(R.string.reactivate_activity)))
        menu.requireView().findViewById<View>(R.id.hold_todo).findViewById<View>(R.id.textView).performClick()
        assertTrue(waitFor { tasks().single().status == "Not Started" })
    }

    @Test
    fun shareFromTheContextMenuAsksAFreeAccountToUpgrade() {
        toDo("Plan the trip")
        val main = openTab(R.id.navigation_activities)
        // Share on Free shows the upgrade message naming the premium app, and the screen stays on
        // the tab.
        contextMenu(main, row(page(main, recurring = false), "Plan the trip"), R.id.share_todo)
        assertEquals(main.getString(R.string.to_share_a_activity_please_upgrade_to_appName, com.dorsafen.goalswizard.ApplicationUtil.string.appNamePremium),
            latestDialogMessage())
        assertEquals(R.id.navigation_activities, AppLauncher.destination(main))
    }

    @Test
    fun duplicateOpensTheDetailsOnACopyThatSavesAsANewToDo() {
        val task = toDo("Plan the trip")
        val main = openTab(R.id.navigation_activities)
        contextMenu(main, row(page(main, recurring = false), "Plan the trip"), R.id.duplicate_todo)
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        // Done on the copy saves a second task: both tasks have the same name, and the original id
        // appears once.
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        assertTrue(waitFor { tasks().size == 2 })
        assertTrue(tasks().all { it.name == "Plan the trip" })
        assertEquals(1, tasks().count { it.objectId == task.objectId })
    }

    @Test
    fun deleteFromTheContextMenuRemovesTheToDo() {
        toDo("Plan the trip")
        val main = openTab(R.id.navigation_activities)
        val toDos = page(main, recurring = false)
        contextMenu(main, row(toDos, "Plan the trip"), R.id.delete_todo)
        // Both the database and the list must lose the to-do.
        assertTrue(waitFor { tasks().isEmpty() })
        assertTrue(waitFor { !AppLauncher.texts(list(toDos)).contains("Plan the trip") })
    }

    /** A dragged order whose ids hold one another as text stays as dragged (fault: a substring offset put 8000002 at 18000002's place). */
    @Test
    fun aDraggedToDoOrderIsKeptOnTheNextStart() {
        signedIn()
        // To-dos made on another device, whose ids were handed out there: "8000002" is inside "18000002".
        val names = mapOf(18000005L to "Buy milk", 18000002L to "Call the bank", 8000002L to "Water the plants")
        // The backend's task map for that account. Each value pairs a task's JSON with a time, and
        // the first entry is copied as a template.
        val server = AppLauncher.backend.account("ann@example.com")!!.objects["task"]!!
        val template = server.values.first().first
        // Each copy drops the routine fields and takes its id and name. It becomes a plain
        // non-template to-do, with a change time a minute ahead of now.
        names.forEach { (id, name) ->
            server[id] = template.deepCopy().apply {
                listOf("type", "safeRepeatType", "safeRepeatDays", "repeatCount").forEach { remove(it) }
                addProperty("objectId", id); addProperty("name", name); addProperty("habitTypeId", 0)
                addProperty("isRecurring", false); addProperty("isTemplate", false)
            } to System.currentTimeMillis() + 60_000
        }
        // forceSync pulls the new tasks, and idleUntil waits until all three are stored.
        Wizard.instance.forceSync()
        AppLauncher.idleUntil { tasks().count { it.name in names.values } == 3 }
        var list = list(page(openTab(R.id.navigation_activities), recurring = false))
        // The names of the task rows in the order they are shown.
        fun shown() = taskRows(list).map { row -> AppLauncher.texts(row).first { it in names.values } }
        // The starting order runs from the highest id to the lowest.
        assertTrue(waitFor { shown() == listOf("Buy milk", "Call the bank", "Water the plants") })

        // Long-press the first to-do and drag it, as a finger does, below the second.
        val (first, second) = taskRows(list)
        // The press lands at the first row's centre, and by is the shift that brings it 10 px past
        // the second row's bottom. For example, rows 100 px tall at 0 and 100 give y = 50 and by =
        // 110, so the drag ends at 160.
        val x = first.width / 2f
        val y = first.top + first.height / 2f
        val by = second.bottom - first.bottom + 10f
        val time = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // One second of looper time turns the press into a long-press, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Two moves, halfway and then all the way, each followed by 100 ms of looper time so the
        // drag follows.
        for (step in listOf(0.5f, 1f)) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * by, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + by, 0))
        // The drop counts as kept once a SortingInfo named Activities holds ids.
        assertTrue(waitFor { runBlocking { SortingInfo.get().await() }.any { it.name == "Activities" && it.ids.isNotEmpty() } })

        // The next start lists them in the saved order.
        list = list(page(openTab(R.id.navigation_activities), recurring = false))
        // A new start rereads the order: the first two rows have swapped and the third stays, so
        // 18000002 and 8000002 each keep their own place.
        assertTrue(waitFor { taskRows(list).size == 3 })
        assertEquals(listOf("Call the bank", "Buy milk", "Water the plants"), shown())
    }
}
