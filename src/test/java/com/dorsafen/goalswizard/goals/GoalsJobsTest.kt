/*
 * Drives the app from launch on Robolectric. Each test empties the database and signs in, then
 * stores goals or shares where it needs them. It launches the main activity and switches the
 * bottom navigation to the goals tab. It then idles the main looper before reading or clicking
 * views. AppLauncher supplies the launching, idling, shown fragment and current destination that
 * every test here goes through, so views are only read once those calls have let queued work run.
 */
package com.dorsafen.goalswizard.goals

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.ui.main.goals.goalcategories.GoalCategoriesFragment
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Goals tab (J21) and the way into creating a goal (J22), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class GoalsJobsTest {

    /**
     * Runs before each test, so goals and shares left by an earlier test in the same JVM never
     * reach the list.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    @Test
    fun j21GoalsTabListsTheStoredGoals() {
        AppLauncher.signIn()
        // The goal is saved and awaited before launch, so the tab has it to load when first shown.
        runBlocking { Goal(name = "Run a marathon", major = true).save().await() }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        // Gives about three seconds of real time, 30 pauses of 100 ms, to background work, idling
        // the main looper after each pause so posted results reach the list.
        repeat(30) {
            Thread.sleep(100)
            AppLauncher.idle()
        }
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
        val fragment = AppLauncher.shown(main) as GoalsFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_goals)
        // A null adapter counts as zero items and fails the check.
        assertTrue((list.adapter?.itemCount ?: 0) > 0)
        // With a goal stored, the add hint is expected to be gone.
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.tap_to_add_goal_tv).visibility)
    }

    @Test
    fun j22TapToAddOpensTheCategories() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        val fragment = AppLauncher.shown(main) as GoalsFragment
        // No goal is stored in this test; the hint view is clicked directly.
        fragment.requireView().findViewById<View>(R.id.tap_to_add_goal_tv).performClick()
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is GoalCategoriesFragment)
    }

    /** The tab's first tip points at the first goal's row, which is laid out after the tip comes: it lies under the row. */
    @Test
    fun theFirstTipLiesUnderTheFirstGoalsRow() {
        AppLauncher.signIn()
        runBlocking { Goal(name = "Save money", major = true).save().await() }
        PrefManager.toolTip = true
        // A new process starts with no upgrade overlay open; an earlier test in this JVM may have left one open.
        CoachMarkController.upgradeOptionFragmentFinish()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        val decor = main.window.decorView as ViewGroup
        val swipeTip = main.getString(R.string.swipe_right_to_complete_swipe_left_to_delete)
        // Returns the TextView inside a FrameLayout that is the decor view's last child, and only
        // when it shows the swipe tip; any other top view gives null, so the wait below keeps
        // polling.
        fun tip() = ((decor.getChildAt(decor.childCount - 1) as? FrameLayout)?.getChildAt(0) as? TextView)?.takeIf { it.text == swipeTip }
        // The second value getLocationInWindow fills is the view's top in window coordinates.
        fun windowTop(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val list = (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<RecyclerView>(R.id.rv_goals)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { AppLauncher.texts(it).contains("Save money") }
        // The tip counts as placed once it has a width, the row exists and the tip's top lies
        // below the row's top.
        AppLauncher.idleUntil { (tip()?.width ?: 0) > 0 && row() != null && windowTop(tip()!!) > windowTop(row()!!) }
        val row = row()!!
        // The tip's top must equal the row's bottom: a row at top 300 with height 120 expects the
        // tip at 420.
        assertEquals(windowTop(row) + row.height, windowTop(tip()!!))
    }

    /** A shared goal's badge opens whom it is shared with; left open while the activity is recreated (a rotation), the copy left closes and the tab stays. */
    @Test
    fun theShareDialogOpenAcrossARecreationCloses() {
        AppLauncher.signIn()
        runBlocking {
            val goal = Goal(name = "Run a marathon", major = true).also { it.save().await() }
            // Two shares of the goal, one with role Owner and one with Share, are stored before
            // launch so the row loads with them.
            ShareObject(goal.objectId, "goal", "ann@example.com", "Owner").save().await()
            ShareObject(goal.objectId, "goal", "bob@mail.example", "Share").save().await()
        }
        val controller = AppLauncher.launch()
        controller.get().binding.navView.selectedItemId = R.id.navigation_goals
        // A lambda, so each call looks the fragment, list and badge up again; any missing link
        // gives null rather than failing.
        val badge = { (AppLauncher.shown(controller.get()) as? GoalsFragment)?.view?.findViewById<RecyclerView>(R.id.rv_goals)?.findViewById<View>(R.id.goal_status_tv) }
        // Waits for the first badge found in the list to become visible before clicking it.
        AppLauncher.idleUntil { badge()?.visibility == View.VISIBLE }
        badge()!!.performClick()
        AppLauncher.idle()
        AppLauncher.recreateClosesThe(ShareItemDialog::class.java, controller, R.id.navigation_goals)
    }
}
