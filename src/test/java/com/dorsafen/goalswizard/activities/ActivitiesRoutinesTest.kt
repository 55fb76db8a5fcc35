/*
 * Robolectric tests that drive the Activities tab's Recurring page through its own views. Each
 * test saves a recurring Task straight to the database and opens MainActivity. It then switches
 * the bottom navigation to Activities and the pager to the Recurring page. It finds the routine's
 * row by its text, opens the row's options menu and picks an item. Finally it presses Done on the
 * fragment that opens. Outcomes are read from the latest dialog's message and from the database,
 * which is polled with waitFor. routine is called before recurringPage, so the Task is saved under
 * the account that the page later shows.
 */
package com.dorsafen.goalswizard.activities

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesTabFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.subroutines.SubRoutinesDetailFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Routines on the Activities tab's Recurring page: editing the repetition (J42) and a daily ritual's sub-routines (J44). */
@RunWith(RobolectricTestRunner::class)
class ActivitiesRoutinesTest {

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /** Signed in, once a test: its first routine or its page signs in. */
    private fun signedIn() {
        // Signs in only when there is no current account, so calling routine and then
        // recurringPage signs in once.
        if (Account.currentAccount() == null) AppLauncher.signIn()
    }

    /**
     * Returns the activity together with the Recurring page's fragment, which is found among the
     * shown fragment's children by its "isRecurring" argument. first() throws if no such child
     * exists.
     */
    private fun recurringPage(): Pair<MainActivity, ActivitiesTabFragment> {
        signedIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        // AppLauncher.idle() runs after each switch so that the next step reads views of the tab
        // and page just selected.
        AppLauncher.idle()
        // Index 1 of the pager is the Recurring page; the page's own argument is still checked
        // below.
        main.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        AppLauncher.idle()
        val page = AppLauncher.shown(main).childFragmentManager.fragments.filterIsInstance<ActivitiesTabFragment>()
            .first { it.requireArguments().getBoolean("isRecurring") }
        return Pair(main, page)
    }

    /**
     * A routine that repeats PerDay on all seven days (1 to 7), scheduled for today with the time
     * removed. habitTypeId defaults to 0, and the ritual test passes DAILY_RITUAL_TYPE_ID. The
     * save is awaited before the Task is returned.
     */
    private fun routine(name: String, habitTypeId: Long = 0): Task {
        signedIn()
        return Task(isRecurring = true).apply {
            this.name = name
            this.habitTypeId = habitTypeId
            safeRepeatType = "PerDay"
            safeRepeatDays = "1,2,3,4,5,6,7"
            safeScheduleDate = removeTime(Date())
        }.also { runBlocking { it.save().await() } }
    }

    /**
     * Leaves templates out, so single() in the tests sees only the routine that the test saved.
     */
    private fun tasks(): List<Task> = runBlocking { Task.get().await().filter { !it.isTemplate } }

    /**
     * Polls every 50 ms for up to 5 seconds. On timeout it returns without failing, so the
     * assertion that follows reports the failure.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
    }


    /** The row's options button, then an item of the context menu it opens. */
    private fun contextMenu(main: MainActivity, page: ActivitiesTabFragment, text: String, itemId: Int) {
        val list = page.requireView().findViewById<RecyclerView>(R.id.rv_activities)
        // Only rows that are laid out exist as children, so this waits until some row's texts
        // contain the name. Matching is by substring, so "Swim" would also match "Swimming".
        waitFor { (0 until list.childCount).any { i -> AppLauncher.texts(list.getChildAt(i)).any { it.contains(text) } } }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { r -> AppLauncher.texts(r).any { it.contains(text) } }
        row.findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        // The menu is a DialogFragment found by its tag on the activity's fragment manager; the
        // cast throws if the tag finds nothing.
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        // The click goes to the item's inner textView, not to the item view itself.
        menu.requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    /**
     * Gives "" when there is no dialog or no message, so a missing dialog fails the assertion with
     * an empty string.
     */
    private fun latestDialogMessage(): String =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    @Test
    fun j42ARoutineOnSpecificDaysNeedsTheDaysPicked() {
        routine("Swim")
        val (main, page) = recurringPage()
        contextMenu(main, page, "Swim", R.id.edit_recurring)
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        main.findViewById<View>(R.id.rb_specific_days).performClick()
        AppLauncher.idle()
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals("Please select days for 'Specific Days' before continuing.", latestDialogMessage())

        // The week-day container's children are TextViews labelled with day names; the test clicks
        // the ones whose label is Mon or Wed.
        val days = main.findViewById<View>(R.id.in_recurring_specific_days).findViewById<ViewGroup>(R.id.container_week_days)
        (0 until days.childCount).map { days.getChildAt(it) as TextView }.filter { it.text.toString() in listOf("Mon", "Wed") }.forEach { it.performClick() }
        AppLauncher.idle()
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // The second Done saves without a dialog, so the test polls until the stored type changes
        // from PerDay.
        waitFor { tasks().single().safeRepeatType == "Weekly" }
        assertEquals("Weekly", tasks().single().safeRepeatType)
        // Mon and Wed, counted from 1 = Monday as the model counts them.
        assertEquals("1,3", tasks().single().safeRepeatDays)
    }

    @Test
    fun j44ADailyRitualWithoutSubRoutinesIsRefusedThenSavesOne() {
        routine("Morning ritual", Task.DAILY_RITUAL_TYPE_ID)
        val (main, page) = recurringPage()
        contextMenu(main, page, "Morning ritual", R.id.add_sub_task_recurring)
        val subRoutines = AppLauncher.shown(main) as SubRoutinesDetailFragment
        subRoutines.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(main.getString(R.string.please_add_at_least_one_sub_routine), latestDialogMessage())
        assertEquals(R.id.subRoutineDetailFragment, AppLauncher.destination(main))
        main.findViewById<EditText>(R.id.subTaskDetailTitleET).setText("Drink water")
        subRoutines.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Drink water" } }
        // Counts the saved sub-routines to check that exactly one was saved.
        assertEquals(1, tasks().count { it.name == "Drink water" })
        assertEquals(R.id.navigation_activities, AppLauncher.destination(main))
    }
}
