package com.dorsafen.goalswizard.goals

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.ui.main.goals.goalcategories.GoalCategoriesFragment
import com.dorsafen.goalswizard.wizard.database.models.Goal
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

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    @Test
    fun j21GoalsTabListsTheStoredGoals() {
        AppLauncher.signIn()
        runBlocking { Goal(name = "Run a marathon", major = true).save().await() }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        repeat(30) {
            Thread.sleep(100)
            AppLauncher.idle()
        }
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
        val fragment = AppLauncher.shown(main) as GoalsFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_goals)
        assertTrue((list.adapter?.itemCount ?: 0) > 0)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.tap_to_add_goal_tv).visibility)
    }

    @Test
    fun j22TapToAddOpensTheCategories() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        val fragment = AppLauncher.shown(main) as GoalsFragment
        fragment.requireView().findViewById<View>(R.id.tap_to_add_goal_tv).performClick()
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) is GoalCategoriesFragment)
    }
}
