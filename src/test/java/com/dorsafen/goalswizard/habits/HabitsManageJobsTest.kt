/*
 * Walks the add and manage flows of the habits tab in the SuccessWizard variant. Tests click
 * through categories, examples and the details screen, then check what was saved through Task.get.
 * Each test starts from an emptied database and a signed-in user, with the variant property set
 * before and cleared after. habitsTab must come first, because row and contextMenu only find rows
 * once the tab is shown. tasks drops template tasks, so every count covers only what the flow
 * saved.
 */
package com.dorsafen.goalswizard.habits

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ExamplesFragment
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.habits.HabitsTestSupport.daily
import com.dorsafen.goalswizard.habits.HabitsTestSupport.texts
import com.dorsafen.goalswizard.habits.HabitsTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.habits.HabitExampleFragment
import com.dorsafen.goalswizard.ui.main.habits.HabitsFragment
import com.dorsafen.goalswizard.ui.main.habits.HabitsRoutinesFragment
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * Adding a habit (J54) and a daily ritual (J55) from the habits tab's categories and examples, and
 * managing a habit from its context menu (J56), in the SW variant whose bottom menu has the tab.
 */
@RunWith(RobolectricTestRunner::class)
class HabitsManageJobsTest {

    @Before
    fun emptyDatabase() {
        System.setProperty(ApplicationUtil.FLAVOR_PROPERTY, "SuccessWizard")
        AppLauncher.emptyDatabase()
        AppLauncher.signIn()
    }

    @After
    fun defaultVariant() {
        System.clearProperty(ApplicationUtil.FLAVOR_PROPERTY)
    }

    /** The user's tasks (not the account's examples). */
    private fun tasks(): List<Task> = runBlocking { Task.get().await().filter { !it.isTemplate } }

    /**
     * Launches, selects the tab and idles once so the fragment is shown before the cast, which
     * fails if another screen is showing.
     */
    private fun habitsTab(): Pair<MainActivity, HabitsRoutinesFragment> {
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.habits_routines_fragment
        AppLauncher.idle()
        return Pair(main, AppLauncher.shown(main) as HabitsRoutinesFragment)
    }

    /** The row of [list] that shows [text], once shown. */
    private fun row(list: RecyclerView, text: String): View {
        // The text doubles as the failure message, so a missing row names what was looked for.
        assertTrue(text, waitUntil { (0 until list.childCount).any { texts(list.getChildAt(it)).contains(text) } })
        // Takes the first matching row; the wait above ensures at least one exists here.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    @Test
    fun j54AHabitFromACategoryAndAnExampleIsSaved() {
        // Read before launch; single fails unless exactly one stored type is named Health.
        val health = runBlocking { TaskType.get().await() }.single { it.name == "Health" }
        val (main, tab) = habitsTab()

        tab.onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        assertEquals(R.id.habit_categories_fragment, AppLauncher.destination(main))
        row(main.findViewById(R.id.habit_categories_rv), "Health").performClick()
        AppLauncher.idle()
        val examples = AppLauncher.shown(main) as HabitExampleFragment
        row(examples.requireView().findViewById(R.id.rv_examples), "Drink a glass of water").performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        // The save starts through the done handler and finishes asynchronously, so the check below
        // polls.
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))

        assertTrue(waitUntil { tasks().any { it.name == "Drink a glass of water" } })
        // single also proves the flow stored exactly one user task.
        val habit = tasks().single()
        assertEquals("Habit", habit.type)
        assertEquals(health.objectId, habit.habitTypeId)
        assertTrue(habit.isRecurring && habit.isScheduled)
        assertEquals(R.id.habits_routines_fragment, AppLauncher.destination(main))
        // last takes the latest of the HabitsFragment instances the fragment manager holds.
        val page = main.supportFragmentManager.fragments.filterIsInstance<HabitsFragment>().last()
        assertTrue(waitUntil { texts(page.view).contains("Drink a glass of water") })
    }

    @Test
    fun j55ADailyRitualFromAnExampleKeepsItsSubRoutines() {
        val (main, tab) = habitsTab()

        tab.onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        // Waits for the categories list to be bound before clicking the routine entry.
        assertTrue(waitUntil { main.findViewById<RecyclerView>(R.id.habit_categories_rv)?.adapter != null })
        main.findViewById<View>(R.id.series_routine_tr).performClick()
        assertTrue(waitUntil { AppLauncher.shown(main) is HabitExampleFragment })
        val examples = AppLauncher.shown(main) as HabitExampleFragment
        row(examples.requireView().findViewById(R.id.rv_examples), "Morning start").performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))

        // Two stored tasks with a nonzero daily routine id, the example's sub-routines, mark the
        // save as finished.
        assertTrue(waitUntil { tasks().count { it.dailyRoutineId != 0L } == 2 })
        val saved = tasks().single { it.name == "Morning start" }
        assertTrue(saved.isDailyRoutine)
        // Compared as sets, so the order the sub-routines were stored in does not matter.
        assertEquals(
            setOf("Stretch", "Make the bed"),
            tasks().filter { it.dailyRoutineId == saved.objectId }.map { it.name }.toSet()
        )
    }

    @Test
    fun aRoutineTypedFromTheCategoriesOtherRoutinesEntryIsSaved() {
        val (main, tab) = habitsTab()

        tab.onOptionsItemSelected(RoboMenuItem(R.id.plus))
        assertTrue(waitUntil { main.findViewById<RecyclerView>(R.id.habit_categories_rv)?.adapter != null })
        main.findViewById<View>(R.id.habit_other_goals_tr).performClick()
        assertTrue(waitUntil { AppLauncher.shown(main) is ExamplesFragment })
        main.findViewById<EditText>(R.id.et_title).setText("Evening walk")
        main.findViewById<View>(R.id.add_goal_plus_iv).performClick()
        assertTrue(waitUntil { AppLauncher.shown(main) is ActivityDetailsFragment })
        // Picks the daily repeat before saving.
        main.findViewById<View>(R.id.rb_daily).performClick()
        AppLauncher.idle()
        (AppLauncher.shown(main) as ActivityDetailsFragment).onOptionsItemSelected(RoboMenuItem(R.id.done))

        // On failure the message is the latest alert dialog's text, or "null" when there is no
        // dialog or text.
        assertTrue((ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString(), waitUntil { tasks().any { it.name == "Evening walk" } })
        val routine = tasks().single()
        // Saved from the routines entry, so the type must not be Habit.
        assertTrue(routine.isRecurring && routine.type != "Habit")
    }

    @Test
    fun j56AHabitIsDuplicatedDeletedAndPaused() {
        daily("Drink water", daysAgo = 2, habit = true)
        val (main, _) = habitsTab()
        val page = main.supportFragmentManager.fragments.filterIsInstance<HabitsFragment>().single()
        val list = page.requireView().findViewById<RecyclerView>(R.id.habits_rv)

        // Duplicating the one habit must leave two tasks with that name.
        contextMenu(main, row(list, "Drink water"), R.id.duplicate_habit)
        assertTrue(waitUntil { tasks().count { it.name == "Drink water" } == 2 })

        contextMenu(main, row(list, "Drink water"), R.id.delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { tasks().count { it.name == "Drink water" } == 1 })
        // The list must also drop back to one matching row, not only the stored tasks.
        assertTrue(waitUntil { (0 until list.childCount).count { texts(list.getChildAt(it)).contains("Drink water") } == 1 })

        contextMenu(main, row(list, "Drink water"), R.id.pause)
        // Pausing puts the task on hold while it stays scheduled.
        assertTrue(waitUntil { tasks().single().isOnHold })
        assertTrue(tasks().single().isScheduled)
    }

    @Test
    fun j56ADuplicatedHabitKeepsItsCategoryAndReminder() {
        val health = runBlocking { TaskType.get().await() }.single { it.name == "Health" }
        val habit = daily("Drink water", daysAgo = 2, habit = true)
        runBlocking {
            // Category, time and reminder are saved on the habit before launch, so the copy has
            // them to carry over.
            habit.apply { habitTypeId = health.objectId; safeTime = "9:00 AM"; safeReminderEnabled = true; safeReminderInterval = 15 }.save().await()
        }
        val (main, _) = habitsTab()
        val page = main.supportFragmentManager.fragments.filterIsInstance<HabitsFragment>().single()

        contextMenu(main, row(page.requireView().findViewById(R.id.habits_rv), "Drink water"), R.id.duplicate_habit)
        assertTrue(waitUntil { tasks().count { it.name == "Drink water" } == 2 })
        // The copy is the task whose id differs from the original's.
        val copy = tasks().single { it.objectId != habit.objectId }
        assertEquals(health.objectId, copy.habitTypeId)
        assertEquals(true, copy.safeReminderEnabled)
        assertEquals(15, copy.safeReminderInterval)
    }

    /** The row's more button, then an item of the context menu it opens. */
    private fun contextMenu(main: MainActivity, row: View, itemId: Int) {
        row.findViewById<View>(R.id.iv_more).performClick()
        AppLauncher.idle()
        // The menu is a dialog fragment found by its tag; requireView fails if its view is not yet
        // created.
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        // The click goes to the item's inner textView child, not the item view itself.
        menu.requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }
}
