/*
 * Runs the statistics screens inside Robolectric and checks what they show for seeded data. Each
 * test first stores to-dos, or a daily recurring task and its occurrences, through
 * HabitsTestSupport. It then launches the main activity, opens a stats destination by its
 * navigation id, and reads the visible texts, progress bars or percent label. The variant comes
 * from a JVM system property, so a test sets it before seeding and launching, and the @After
 * method clears it. The expected percentages drop the fraction: 2 of 3 shows as 66% and 3 of 7 as
 * 42%.
 */
package com.dorsafen.goalswizard.habits

import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.habits.HabitsTestSupport.daily
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.habits.HabitsTestSupport.occurrence
import com.dorsafen.goalswizard.habits.HabitsTestSupport.occurrences
import com.dorsafen.goalswizard.habits.HabitsTestSupport.today
import com.dorsafen.goalswizard.habits.HabitsTestSupport.open
import com.dorsafen.goalswizard.habits.HabitsTestSupport.texts
import com.dorsafen.goalswizard.habits.HabitsTestSupport.toDo
import com.dorsafen.goalswizard.habits.HabitsTestSupport.waitUntil
import com.dorsafen.goalswizard.more.Views
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.ActivityRecurringStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ActivityToDoStatsFragment
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The statistics (J85 PW, J86 SW/GW, J87 SW/GW), opened from the app's start at the destinations
 * the Activities and Habits screens navigate to, in the variant that has each.
 */
@RunWith(RobolectricTestRunner::class)
class StatsJobsTest {

    /**
     * Every test starts from an empty database with a signed-in account. j86 repeats both steps
     * itself for each variant, because this method runs only once per test and that test launches
     * twice.
     */
    @Before
    fun emptyDatabase() {
        AppLauncher.emptyDatabase()
        AppLauncher.signIn()
    }

    @After
    fun defaultVariant() {
        // A system property lasts for the whole JVM, so clearing it keeps a variant set here out
        // of later tests in the same process.
        System.clearProperty(ApplicationUtil.FLAVOR_PROPERTY)
    }

    /** Today 2 of 3 to-dos done; ten days ago 1 of 2. */
    private fun toDos() {
        toDo("Call Ann", 0, completed = true)
        toDo("Pay rent", 0, completed = true)
        toDo("Buy milk", 0, completed = false)
        // These two to-dos are ten days old and must be left out of today's count. If they were
        // counted, the screen would read 3 / 5 instead of 2 / 3.
        toDo("Book flight", 10, completed = true)
        toDo("Fix bike", 10, completed = false)
    }

    @Test
    fun j85ActivityStatsCountTheDaysToDos() {
        System.setProperty(ApplicationUtil.FLAVOR_PROPERTY, "ProductivityWizard")
        toDos()
        val main = AppLauncher.launch().get()

        // The bundle is handed to the destination as its arguments.
        open(main, R.id.activityStatsFragment, bundleOf("selectPos" to 0))
        val screen = AppLauncher.shown(main) as ActivityStatsFragment
        // waitUntil's result is asserted, so the test fails if the text never appears. Once it
        // does, the data is loaded and the percent can be read directly: 2 / 3 is 66.67, shown as
        // 66%.
        assertTrue(waitUntil { texts(screen.view).contains("2 / 3 activities") })
        assertTrue(texts(screen.view).contains("66%"))
    }

    @Test
    fun j86ToDoStatsCountTheDaysToDos() {
        // Each pass starts over with its own database, sign-in, property and launch, so the second
        // variant sees none of the first one's state.
        for (variant in listOf("GoalsWizard", "SuccessWizard")) {
            AppLauncher.emptyDatabase()
            AppLauncher.signIn()
            System.setProperty(ApplicationUtil.FLAVOR_PROPERTY, variant)
            toDos()
            val main = AppLauncher.launch().get()

            open(main, R.id.activityToDoStatsFragment)
            val screen = AppLauncher.shown(main) as ActivityToDoStatsFragment
            // The failure message carries the variant and every text found, so a failing pass
            // shows what was on screen.
            assertTrue(variant + texts(screen.view), waitUntil { texts(screen.view).contains("2 / 3 activities") })
            assertTrue(variant, texts(screen.view).contains("66%"))
            // Each row's bar is filled as far as its percent: today's to 66%, a day without to-dos not at all.
            fun bars(view: View): List<ProgressBar> = if (view is ProgressBar) listOf(view) else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { bars(group.getChildAt(it)) } } ?: emptyList()
            // A ClipDrawable level runs from 0 to 10000. A row at 66% therefore has level 6600,
            // and an empty row has 0.
            val fills = bars(screen.requireView()).map { ((it.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress) as ClipDrawable).level }
            assertTrue("$variant $fills", 6600 in fills && 0 in fills)
            // The bar's Back lies on the left, its Share on the right.
            val x = { text: String -> IntArray(2).also { Views.withText(main.window.decorView, text)!!.getLocationInWindow(it) }[0] }
            // Both buttons are placed relative to half the decor view's width.
            assertTrue(variant, x("Back") < main.window.decorView.width / 2 && x("Share") > main.window.decorView.width / 2)
        }
    }

    @Test
    fun j87TrackerShowsTheRoutinesShareOfTheWeekAndMonth() {
        // Daily from 13 days back: done 12 and 10 days ago, and 5, 3 and 1 day ago.
        val walk = daily("Morning walk", daysAgo = 13, habit = false)
        // The task exists from 13 days back through today, which is 14 days. The last 7 days hold
        // 3 completions (5, 3 and 1), giving 42.86% shown as 42%. All 14 days hold 5, giving 35.7%
        // shown as 35%.
        for (daysAgo in listOf(12, 10, 5, 3, 1)) occurrence(walk, daysAgo, "Completed")
        val main = AppLauncher.launch().get()

        open(main, R.id.activityRecurringStatsFragment)
        val screen = AppLauncher.shown(main) as ActivityRecurringStatsFragment
        // The lambda reads the label again on every call. It yields null while the fragment has no
        // view yet.
        val percent = { screen.view?.findViewById<TextView>(R.id.tv_percent)?.text?.toString() }
        // Week: 3 of 7; month: 5 of 14.
        assertTrue(percent().toString(), waitUntil { percent() == "42%" })
        screen.requireView().findViewById<View>(R.id.recurring_stats_last_month).performClick()
        assertTrue(percent().toString(), waitUntil { percent() == "35%" })
    }

    @Test
    fun j87EditingADayInTheTrackerChangesTheStats() {
        // Daily from 6 days back, done on 4 of the 7 days; yesterday missed.
        val walk = daily("Morning walk", daysAgo = 6, habit = false)
        // Four completions in the 7 days since the start give 57.1%, shown as 57%.
        for (daysAgo in listOf(6, 4, 3, 0)) occurrence(walk, daysAgo, "Completed")
        val main = AppLauncher.launch().get()

        open(main, R.id.activityRecurringStatsFragment)
        val screen = AppLauncher.shown(main) as ActivityRecurringStatsFragment
        val percent = { screen.view?.findViewById<TextView>(R.id.tv_percent)?.text?.toString() }
        assertTrue(percent().toString(), waitUntil { percent() == "57%" })
        val list = screen.requireView().findViewById<RecyclerView>(R.id.recurring_stats_recycler_view)
        // The rows are bound after loading, so the test waits for the first one before reaching
        // into its cells.
        assertTrue(waitUntil { list.childCount > 0 })
        val cells = list.getChildAt(0).findViewById<View>(R.id.in_stats_week) as ViewGroup
        // The second row holds a cell per day, oldest first: yesterday is the sixth.
        val yesterday = (cells.getChildAt(1) as ViewGroup).getChildAt(5)
        yesterday.performClick()
        // Lets the click's tooltip dialog attach before it is looked up by tag.
        AppLauncher.idle()
        val tooltip = main.supportFragmentManager.findFragmentByTag("StatsTooltipDialogFragment") as DialogFragment
        // Choosing Completed for yesterday makes 5 of 7 days done: 71.4%, shown as 71%.
        tooltip.requireView().findViewById<View>(R.id.completed).findViewById<View>(R.id.textView).performClick()

        assertTrue(percent().toString(), waitUntil { percent() == "71%" })
        // The stored occurrence must change as well as the label, dated one day before today.
        assertTrue(occurrences().any { it.taskId == walk.objectId && it.date == today.addDays(-1) && it.status == "Completed" })
    }
}
