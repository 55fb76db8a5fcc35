/*
 * Checks typing a habit's daily value and the tracking history's totals against the stored
 * occurrences. Each test seeds a daily habit with target 8.0, plus some occurrences, and launches
 * the app. It then opens the destination with the habit's objectId under the argument key that
 * destination takes. A typed value is committed by clicking the surrounding container. The tests
 * poll with waitUntil for the stored result or the shown text, and assert its outcome.
 */
package com.dorsafen.goalswizard.habits

import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryDialog
import com.dorsafen.goalswizard.habits.HabitsTestSupport.daily
import com.dorsafen.goalswizard.habits.HabitsTestSupport.occurrence
import com.dorsafen.goalswizard.habits.HabitsTestSupport.occurrences
import com.dorsafen.goalswizard.habits.HabitsTestSupport.open
import com.dorsafen.goalswizard.habits.HabitsTestSupport.texts
import com.dorsafen.goalswizard.habits.HabitsTestSupport.today
import com.dorsafen.goalswizard.habits.HabitsTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit.TrackHabitFragment
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Tracking a habit's value (J57) and its tracking history (J58), opened from the app's start at
 * the destinations the Today and Habits screens navigate to.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingJobsTest {

    /**
     * Every test starts from an empty database with a signed-in account.
     */
    @Before
    fun emptyDatabase() {
        AppLauncher.emptyDatabase()
        AppLauncher.signIn()
    }

    @Test
    fun j57TypingTodaysValueSavesIt() {
        val water = daily("Drink water", daysAgo = 3, habit = true, target = 8.0)
        val main = AppLauncher.launch().get()

        open(main, R.id.trackHabitFragment, bundleOf("task_object_id" to water.objectId))
        val screen = AppLauncher.shown(main) as TrackHabitFragment
        // The field may not exist as soon as the fragment is shown, so the test polls for it
        // before typing.
        assertTrue(waitUntil { screen.view?.findViewById<EditText>(R.id.label_value_track_habit) != null })
        val value = screen.requireView().findViewById<EditText>(R.id.label_value_track_habit)
        value.requestFocus()
        value.setText("5")
        // With the field focused, a click on the container is what commits the typed value in
        // these tests.
        screen.requireView().findViewById<android.view.View>(R.id.habit_track_container).performClick()

        assertTrue(waitUntil { occurrences().any { it.taskId == water.objectId && it.date == today && it.dailyResult == 5.0 } })
        // A value of 5 is under the target of 8, so no occurrence may be marked Completed.
        assertTrue(occurrences().none { it.status == "Completed" })
    }

    @Test
    fun aLoneDecimalPointLeftInTheValueTracksZero() {
        val water = daily("Drink water", daysAgo = 3, habit = true, target = 8.0)
        occurrence(water, 0, "Not Started", 5.0)
        val main = AppLauncher.launch().get()

        open(main, R.id.trackHabitFragment, bundleOf("task_object_id" to water.objectId))
        val screen = AppLauncher.shown(main) as TrackHabitFragment
        // The stored value 5 has to be in the field first, so that the typed "." replaces it
        // rather than being replaced by it.
        assertTrue(waitUntil { screen.view?.findViewById<EditText>(R.id.label_value_track_habit)?.text?.toString() == "5" })
        val value = screen.requireView().findViewById<EditText>(R.id.label_value_track_habit)
        value.requestFocus()
        value.setText(".")
        screen.requireView().findViewById<android.view.View>(R.id.habit_track_container).performClick()

        // "." is no number: the day's value becomes 0.
        assertTrue(waitUntil { occurrences().single { it.taskId == water.objectId && it.date == today }.dailyResult == 0.0 })
        assertEquals("0", value.text.toString())
    }

    @Test
    fun j58HistoryShowsTheTotalsOfTheWeekAndMonth() {
        // The habit starts 40 days back, so a 31-day month lies fully inside its life. The entry
        // 20 days back counts for the month but not the week.
        val water = daily("Drink water", daysAgo = 40, habit = true, target = 8.0)
        occurrence(water, 0, "Not Started", 5.0)
        occurrence(water, 2, "Completed", 8.0)
        occurrence(water, 20, "Not Started", 4.0)
        val main = AppLauncher.launch().get()

        open(main, R.id.tracking_history, bundleOf("habit_task_object_id" to water.objectId))
        val screen = AppLauncher.shown(main) as TrackingHistoryFragment
        // Week: 5 + 8; month (31 days): 5 + 8 + 4; a completed share of 1 in 7 and 1 in 31 days.
        assertTrue(waitUntil { texts(screen.view).contains("13") })
        val shown = texts(screen.view)
        assertTrue(shown.toString(), shown.contains("17"))
        // Only the entry two days back is Completed. One of 7 is 14.3%, shown as 14%, and one of
        // 31 is 3.2%, shown as 3%.
        assertTrue(shown.toString(), shown.contains("14%"))
        assertTrue(shown.toString(), shown.contains("3%"))
        assertTrue(shown.toString(), shown.contains("Drink water"))
    }

    /** Today's value dialog left open while the activity is recreated (a rotation): the copy left closes, and the app shows the kept tab, Today. */
    @Test
    fun todaysValueDialogOpenAcrossARecreationCloses() {
        val water = daily("Drink water", daysAgo = 3, habit = true, target = 8.0)
        // The controller itself is kept, not just its activity, because recreateClosesThe
        // recreates the activity through it.
        val controller = AppLauncher.launch()
        open(controller.get(), R.id.tracking_history, bundleOf("habit_task_object_id" to water.objectId))
        val screen = AppLauncher.shown(controller.get()) as TrackingHistoryFragment
        assertTrue(waitUntil { texts(screen.view).contains("Drink water") })
        // The tap opens the value dialog, and idle lets it attach before the activity is
        // recreated.
        screen.requireView().findViewById<View>(R.id.target_item_container).performClick()
        AppLauncher.idle()
        AppLauncher.recreateClosesThe(TrackingHistoryDialog::class.java, controller, R.id.navigation_today)
    }
}
