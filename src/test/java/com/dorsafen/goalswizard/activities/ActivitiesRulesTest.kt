/*
 * Checks the rules behind the Activities screens in two ways. The Premium test seeds five to-dos
 * for today through the database, opens the Activities tab, presses plus and expects the details
 * fragment. The other tests skip the UI: saveRoutine calls ActivityDetailsViewModel.save on a
 * fresh recurring Task and turns the result into a string. That string is "" when save returns and
 * the WizardException's message when it throws, so each assertion compares one validation message.
 */
package com.dorsafen.goalswizard.activities

import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog

/** The rules the Activities jobs rest on: the Free plan's caps and the repetition checks on save. */
@RunWith(RobolectricTestRunner::class)
class ActivitiesRulesTest {

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    private fun openActivitiesTab(plan: Account.Plan): MainActivity {
        // Signs in with the given plan only if no account exists. The Premium test signs in first,
        // so this call signs in no one.
        if (Account.currentAccount() == null) AppLauncher.signIn(plan)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_activities
        AppLauncher.idle()
        return main
    }

    /**
     * Polls every 50 ms for up to 5 seconds and returns silently on timeout.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
    }

    /**
     * Reads only AppCompat-free AlertDialogs tracked by ShadowAlertDialog, and gives "" when none
     * was shown.
     */
    private fun latestDialogMessage(): String =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } ?: ""

    private fun routine(name: String) = Task(isRecurring = true).apply {
        this.name = name
        safeRepeatType = "PerDay"
        safeRepeatDays = "1,2,3,4,5,6,7"
        safeScheduleDate = removeTime(Date())
    }

    @Test
    fun thePremiumPlanAddsASixthToDo() {
        AppLauncher.signIn(Account.Plan.Premium)
        // Five to-dos dated today, named "To-do 0" to "To-do 4", each saved and awaited before the
        // tab opens.
        runBlocking { repeat(5) { Task(date = removeTime(Date())).apply { name = "To-do $it" }.save().await() } }
        val main = openActivitiesTab(Account.Plan.Premium)
        (AppLauncher.shown(main) as ActivitiesFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        // Plus opens the details screen rather than being refused, with five to-dos already
        // stored.
        assertTrue(AppLauncher.shown(main) is ActivityDetailsFragment)
    }

    /**
     * Sets the name on the view model, then passes repeatDays and repeatType to save among fixed
     * remaining arguments and an empty callback.
     */
    private fun saveRoutine(repeatType: String, repeatDays: String, name: String? = "Swim"): String {
        val model = ActivityDetailsViewModel(ApplicationProvider.getApplicationContext())
        model.setTask(Task(isRecurring = true))
        model.name = name
        // Exceptions other than WizardException are not caught, so they fail the test.
        return try {
            model.save(null, null, 1, repeatDays, repeatType, "", 1, false, 0, false, 0, PriorityType.Normal, "") {}
            ""
        } catch (e: WizardException) {
            e.message
        }
    }

    @Test
    fun aRoutineNeedsARepetition() {
        // With "Swim" only the repetition is missing. With a blank name the message names both
        // fields.
        assertEquals("Please set 'Repetition' before continuing.", saveRoutine("", ""))
        assertEquals("Please set 'Activity Name' and 'Repetition' before continuing.", saveRoutine("", "", name = ""))
    }

    @Test
    fun specificDaysAndDailyRepetitionsNeedTheirDays() {
        // An empty day list gives a different message for each type: Weekly asks for Specific
        // Days, and PerDay asks for the routine's repetition days.
        assertEquals("Please select days for 'Specific Days' before continuing.", saveRoutine("Weekly", ""))
        assertEquals("Please select the Repetition days for this routine", saveRoutine("PerDay", ""))
    }
}
