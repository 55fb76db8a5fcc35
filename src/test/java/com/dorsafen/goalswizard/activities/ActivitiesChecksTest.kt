/*
 * Checks two refusals of the activity details screen, each reached by signing in, opening the
 * Activities tab and pressing its plus. Both tests read the app's own text from the newest dialog
 * and confirm that nothing moved on: either no task was saved and the screen stayed, or the
 * calendar switch was left off.
 */
package com.dorsafen.goalswizard.activities

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The checks of the activity details screen, shown as the app's dialogs (J41, J51). */
@RunWith(RobolectricTestRunner::class)
class ActivitiesChecksTest {

    /**
     * Each test starts with an empty database, so task counts reflect only its own actions.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    private fun addToDo(): Pair<MainActivity, ActivityDetailsFragment> {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        AppLauncher.idle()
        (AppLauncher.shown(main) as ActivitiesFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        return Pair(main, AppLauncher.shown(main) as ActivityDetailsFragment)
    }

    /**
     * Reads the standard message view of the newest dialog. When there is no dialog it gives an
     * empty string, so the assertion shows a mismatch instead of crashing.
     */
    private fun latestDialogMessage(): String =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    @Test
    fun aToDoWithoutANameIsRefusedWithTheAppsMessage() {
        val (main, details) = addToDo()
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals("Please set 'Activity Name' before continuing.", latestDialogMessage())
        // Template tasks are left out; apart from them, the refused Done must not have stored any
        // task.
        assertTrue(runBlocking { Task.get().await() }.none { !it.isTemplate })
        assertEquals(R.id.activityDetailsFragment, AppLauncher.destination(main))
    }

    @Test
    fun j51GoogleCalendarSyncNeedsADateAndTimeFirst() {
        val (main, _) = addToDo()
        main.findViewById<EditText>(R.id.et_name).setText("Dentist")
        // Choosing Someday leaves the to-do without a date, and that is the case in which the
        // calendar switch refuses.
        main.findViewById<View>(R.id.rb_someday).performClick()
        AppLauncher.idle()
        val switch = main.findViewById<CompoundButton>(R.id.sw_google_calendar)
        switch.performClick()
        AppLauncher.idle()
        assertEquals(main.getString(R.string.please_set_the_date_and_time_in_order_to_sync_with_the_google_calendar), latestDialogMessage())
        // The switch must still be off after the refusal.
        assertFalse(switch.isChecked)
    }
}
