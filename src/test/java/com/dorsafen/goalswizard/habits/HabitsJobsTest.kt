/*
 * Runs the app in the SuccessWizard variant, set through a system property before each launch and
 * cleared after each test. It then checks the habits and routines tab reached from the bottom
 * menu. Each test seeds three daily habits through HabitsTestSupport and selects the tab. It polls
 * with waitUntil, since the list fills only after the looper and background work have run.
 */
package com.dorsafen.goalswizard.habits

import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.habits.HabitsTestSupport.daily
import com.dorsafen.goalswizard.habits.HabitsTestSupport.texts
import com.dorsafen.goalswizard.habits.HabitsTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.habits.HabitsRoutinesFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** The habits and routines tab (J53), the tab of the SW variant's bottom menu. */
@RunWith(RobolectricTestRunner::class)
class HabitsJobsTest {

    @Before
    fun emptyDatabase() {
        // Set before the database is emptied and the app launched, so the launch happens under
        // this variant.
        System.setProperty(ApplicationUtil.FLAVOR_PROPERTY, "SuccessWizard")
        AppLauncher.emptyDatabase()
        AppLauncher.signIn()
    }

    @After
    fun defaultVariant() {
        // Cleared so later tests in the same JVM start from the default variant.
        System.clearProperty(ApplicationUtil.FLAVOR_PROPERTY)
    }

    @Test
    fun j53TheTabListsTheHabits() {
        for (name in listOf("Drink water", "Read", "Stretch")) daily(name, daysAgo = 2, habit = true)
        val main = AppLauncher.launch().get()

        main.binding.navView.selectedItemId = R.id.habits_routines_fragment
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as HabitsRoutinesFragment
        assertTrue(waitUntil { texts(screen.view).containsAll(listOf("Drink water", "Read", "Stretch")) })
    }

    @Test
    fun aFourthHabitOnTheFreePlanMeetsTheUpgradePrompt() {
        // The prompt test depends on exactly three habits being stored when the plus is pressed.
        for (name in listOf("Drink water", "Read", "Stretch")) daily(name, daysAgo = 2, habit = true)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.habits_routines_fragment
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as HabitsRoutinesFragment
        assertTrue(waitUntil { texts(screen.view).contains("Stretch") })

        // The toolbar item is driven by calling the handler with a RoboMenuItem of the plus id,
        // not by tapping a view.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        val prompt = ShadowDialog.getLatestDialog()
        // The newest dialog Robolectric recorded must exist and be showing, while the destination
        // below must still be the tab.
        assertTrue(prompt != null && prompt.isShowing)
        assertEquals(R.id.habits_routines_fragment, AppLauncher.destination(main))
    }
}
