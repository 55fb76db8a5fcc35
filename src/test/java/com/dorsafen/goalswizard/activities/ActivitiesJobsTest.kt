/*
 * Drives the Activities tab the way a user does. The tests sign in, launch MainActivity and switch
 * the bottom navigation, then type into views, click them and call menu handlers directly with a
 * RoboMenuItem. After each action the helpers idle the app and poll the database, because saves
 * finish on other threads. The tests cover saving a new to-do, its sub-tasks with time and
 * reminder, rescheduling, tags, custom units and the alert sound list.
 */
package com.dorsafen.goalswizard.activities

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesTabFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.activities.reschedule.RescheduleFragment
import com.dorsafen.goalswizard.ui.main.activities.sound.SetAlertSoundFragment
import com.dorsafen.goalswizard.ui.main.subroutines.SubRoutinesDetailFragment
import com.dorsafen.goalswizard.ui.main.subtask.SubTaskDetailFragment
import com.dorsafen.goalswizard.ui.main.tags.TagsFragment
import com.dorsafen.goalswizard.ui.main.units.UnitsFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.removeTime
import java.time.Duration
import java.util.Calendar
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
import org.robolectric.shadows.ShadowAlertDialog

/** The Activities tab (issue 8): to-dos and routines, reached from the app's start as a user does. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesJobsTest {

    /**
     * Every test starts with an empty database, and tasks() and the single() lookups depend on
     * that.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * Today with its time removed, which matches the day-only dates the assertions expect.
     */
    private val today: Date get() = removeTime(Date())!!

    /**
     * The plan defaults to Free. Setting the navigation item does the tab switch, and idling lets
     * its fragment appear.
     */
    private fun openActivitiesTab(plan: Account.Plan = Account.Plan.Free): MainActivity {
        AppLauncher.signIn(plan)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        AppLauncher.idle()
        return main
    }

    private fun activities(main: MainActivity) = AppLauncher.shown(main) as ActivitiesFragment

    /** The plus of the Activities tab: a new to-do on the To-do page. */
    private fun addToDo(main: MainActivity): ActivityDetailsFragment {
        // The menu handler is called directly with a RoboMenuItem, as a toolbar tap on plus would
        // call it.
        activities(main).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        return AppLauncher.shown(main) as ActivityDetailsFragment
    }

    private fun page(main: MainActivity, recurring: Boolean): ActivitiesTabFragment {
        if (recurring) {
            main.findViewById<ViewPager>(R.id.view_pager).currentItem = 1
            AppLauncher.idle()
        }
        return AppLauncher.shown(main).childFragmentManager.fragments.filterIsInstance<ActivitiesTabFragment>()
            .first { it.requireArguments().getBoolean("isRecurring") == recurring }
    }

    /**
     * Blocks until the save finishes and hands back the same task, so tests can use it at once.
     */
    private fun save(task: Task): Task = task.also { runBlocking { it.save().await() } }

    /**
     * All stored tasks except templates, read synchronously.
     */
    private fun tasks(): List<Task> = runBlocking { Task.get().await().filter { !it.isTemplate } }

    private fun waitFor(condition: () -> Boolean) {
        // Polls every 50 ms, idling the app between checks, for up to 5 seconds. On timeout it
        // returns quietly, and the assertion that follows reports the failure.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
    }

    private fun latestDialogMessage(): String =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } ?: ""

    /** The list row that shows this text. */
    private fun row(page: ActivitiesTabFragment, text: String): View {
        val list = page.requireView().findViewById<RecyclerView>(R.id.rv_activities)
        waitFor { (0 until list.childCount).any { i -> AppLauncher.texts(list.getChildAt(i)).any { it.contains(text) } } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row -> AppLauncher.texts(row).any { it.contains(text) } }
    }

    /** The row's options button, then an item of the context menu it opens. */
    private fun contextMenu(main: MainActivity, row: View, itemId: Int) {
        row.findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        menu.requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    @Test
    fun j41ANewToDoForTomorrowIsSaved() {
        val main = openActivitiesTab()
        val details = addToDo(main)
        // The name and the tomorrow choice are set through the views, like typing and tapping.
        main.findViewById<EditText>(R.id.et_name).setText("Call the bank")
        main.findViewById<View>(R.id.rb_tomorrow).performClick()
        AppLauncher.idle()
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Call the bank" } }
        val task = tasks().single { it.name == "Call the bank" }
        // Tomorrow is built from today's midnight: a run at 14:30 on the 9th expects the 10th at
        // 00:00.
        val tomorrow = Calendar.getInstance().apply { time = today; add(Calendar.DATE, 1) }.time
        assertEquals(tomorrow, task.date)
        assertFalse(task.isRecurring)
        // After Done the app goes back to the Activities tab.
        assertEquals(R.id.navigation_activities, AppLauncher.destination(main))
    }

    /** A new to-do "Move house" whose sub-tasks screen is open with "Pack the books" typed. */
    private fun typeASubTaskOfANewToDo(main: MainActivity): Pair<ActivityDetailsFragment, SubTaskDetailFragment> {
        val details = addToDo(main)
        main.findViewById<EditText>(R.id.et_name).setText("Move house")
        // Tapping the sub-tasks row opens SubTaskDetailFragment. The title is only typed, not yet
        // added, so each caller decides how it is confirmed.
        main.findViewById<View>(R.id.container_sub_tasks).performClick()
        AppLauncher.idle()
        val subTasks = AppLauncher.shown(main) as SubTaskDetailFragment
        main.findViewById<EditText>(R.id.subTaskDetailTitleET).setText("Pack the books")
        return Pair(details, subTasks)
    }

    /** The to-do saved with Done, then its only stored sub-task. */
    private fun saveAndReadTheSubTask(details: ActivityDetailsFragment): SubTasks {
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // Waits for any sub-task to be stored; single() then requires exactly one.
        waitFor { runBlocking { SubTasks.get().await() }.isNotEmpty() }
        return runBlocking { SubTasks.get().await() }.single()
    }

    @Test
    fun j43SubTasksAddedToANewToDoAreSavedWithIt() {
        val main = openActivitiesTab()
        val (details, subTasks) = typeASubTaskOfANewToDo(main)
        // Done on the sub-tasks screen returns to the details screen, as the next assertion
        // checks.
        subTasks.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(R.id.activityDetailsFragment, AppLauncher.destination(main))
        val saved = saveAndReadTheSubTask(details)
        val task = tasks().single { it.name == "Move house" }
        assertEquals("Pack the books", saved.name)
        // The stored sub-task points at the saved to-do through parentId.
        assertEquals(task.objectId, saved.parentId)
    }

    @Test
    fun j43ASubTaskKeepsItsPickedTimeAndReminder() {
        val main = openActivitiesTab()
        val (details, subTasks) = typeASubTaskOfANewToDo(main)
        main.findViewById<View>(R.id.btn_set_time).performClick()
        // The picker's hour column turned to 9, as a swipe turns it.
        val hours = (main.findViewById<ViewGroup>(R.id.single_day_picker_sub_task).getChildAt(1) as NumberPicker)
        // Setting value in code does not call the change listener, so the listener is called by
        // hand with the old and new values, as a swipe would call it.
        val before = hours.value
        hours.value = 9
        shadowOf(hours).onValueChangeListener.onValueChange(hours, before, 9)
        // The reminder is turned on and create is pressed, adding the sub-task with these settings
        // before Done closes the screen.
        main.findViewById<CompoundButton>(R.id.sw_reminder).performClick()
        main.findViewById<View>(R.id.create_sub_task_btn).performClick()
        subTasks.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        val saved = saveAndReadTheSubTask(details)
        // The message argument shows the stored time whenever it does not start with "9:".
        assertTrue(saved.time, saved.time?.startsWith("9:") == true)
        assertTrue(saved.reminderEnabled)
    }

    @Test
    fun j47RescheduleMovesAToDoToTomorrow() {
        val main = openActivitiesTab()
        val task = save(Task(date = today).apply { name = "Dentist" })
        // The reschedule screen is opened through the activity's ActivitiesViewModel with the
        // action id and the task, not through a row's menu.
        val viewModel = androidx.lifecycle.ViewModelProvider(main)[ActivitiesViewModel::class.java]
        viewModel.navigate(R.id.action_activitiesFragment_to_rescheduleFragment, task)
        AppLauncher.idle()
        val reschedule = AppLauncher.shown(main) as RescheduleFragment
        // Tomorrow is chosen and then Done is pressed. The awaited date is midnight of the next
        // day.
        main.findViewById<View>(R.id.rb_tomorrow).performClick()
        reschedule.onOptionsItemSelected(RoboMenuItem(R.id.done))
        val tomorrow = Calendar.getInstance().apply { time = today; add(Calendar.DATE, 1) }.time
        waitFor { tasks().single().date == tomorrow }
        assertEquals(tomorrow, tasks().single().date)
    }

    @Test
    fun aReminderTurnedOnWhileReschedulingIsSaved() {
        val main = openActivitiesTab()
        // The to-do already has a time, 9:00 AM, before its reminder is switched on in the
        // reschedule screen.
        val task = save(Task(date = today).apply { name = "Dentist"; safeTime = "9:00 AM" })
        val viewModel = androidx.lifecycle.ViewModelProvider(main)[ActivitiesViewModel::class.java]
        viewModel.navigate(R.id.action_activitiesFragment_to_rescheduleFragment, task)
        AppLauncher.idle()
        val reschedule = AppLauncher.shown(main) as RescheduleFragment
        main.findViewById<View>(R.id.sw_reminder).performClick()
        AppLauncher.idle()
        reschedule.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().single().safeReminderEnabled == true }
        assertEquals(true, tasks().single().safeReminderEnabled)
        // Done on the reschedule screen returns to the Activities tab.
        assertEquals(R.id.navigation_activities, AppLauncher.destination(main))
    }

    @Test
    fun j48ATagCreatedOnTheTagsScreenIsPutOnTheToDo() {
        val main = openActivitiesTab()
        val details = addToDo(main)
        main.findViewById<EditText>(R.id.et_name).setText("Tax return")
        // Opens TagsFragment from the details screen.
        main.findViewById<View>(R.id.container_tags).performClick()
        AppLauncher.idle()
        val tags = AppLauncher.shown(main) as TagsFragment
        val field = main.findViewById<EditText>(R.id.et_tag)
        field.setText("Finance")
        // A touch-down at the field's right edge adds the typed tag. The test then waits for the
        // tag both in the database and on screen.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, field.right.toFloat(), 1f, 0))
        waitFor { runBlocking { Tag.get().await() }.any { it.name == "Finance" } }
        val tag = runBlocking { Tag.get().await() }.single { it.name == "Finance" }
        waitFor { AppLauncher.texts(tags.requireView()).contains("Finance") }
        // The Finance chip is found by its text and clicked, either as a TextView itself or
        // through its chip_container child. Set then returns to the details screen.
        val chips = main.findViewById<ViewGroup>(R.id.cg_tags)
        (0 until chips.childCount).map { chips.getChildAt(it) }.first { AppLauncher.texts(it).contains("Finance") }
            .let { (it as? TextView) ?: it.findViewById(R.id.chip_container) }.performClick()
        tags.onOptionsItemSelected(RoboMenuItem(R.id.set))
        AppLauncher.idle()
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Tax return" } }
        // The saved to-do holds exactly the new tag's id.
        assertEquals(listOf(tag.objectId), tasks().single().tagIds)
    }

    @Test
    fun j49ACustomUnitIsCreatedAndSelected() {
        val main = openActivitiesTab()
        addToDo(main)
        // Opens UnitsFragment for the target's unit.
        main.findViewById<View>(R.id.btn_target_set_unit).performClick()
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is UnitsFragment)
        main.findViewById<EditText>(R.id.et_unit).setText("pages")
        main.findViewById<View>(R.id.add_custom_unit).performClick()
        waitFor { runBlocking { Unit.get().await() }.any { it.name == "pages" } }
        val unit = runBlocking { Unit.get().await() }.single { it.name == "pages" }
        // A typed unit is stored under the Custom category.
        assertEquals("Custom", unit.category)
        // An empty name is then submitted. The count of Custom units must stay at 1, so no blank
        // unit is added.
        main.findViewById<EditText>(R.id.et_unit).setText("")
        main.findViewById<View>(R.id.add_custom_unit).performClick()
        AppLauncher.idle()
        assertEquals(1, runBlocking { Unit.get().await() }.count { it.category == "Custom" })
    }

    @Test
    fun j50TheAlertSoundScreenListsTheAppsSounds() {
        val main = openActivitiesTab()
        addToDo(main)
        // The sound list fills asynchronously, so the test waits for a first row before reading
        // it. Its text is matched ignoring case.
        main.findViewById<View>(R.id.select_sound).performClick()
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is SetAlertSoundFragment)
        val list = main.findViewById<RecyclerView>(R.id.sound_options_rv)
        waitFor { list.childCount > 0 }
        assertTrue(AppLauncher.texts(list.getChildAt(0)).any { it.equals("Nice complete", true) })
    }

}
