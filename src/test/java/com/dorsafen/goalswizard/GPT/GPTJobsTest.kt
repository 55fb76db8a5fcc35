package com.dorsafen.goalswizard.GPT

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ExamplesFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.SmartGoalOptionsDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.myplan.GoalPlanFragment
import com.dorsafen.goalswizard.widgets.WEditText
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import gpt.ChatCompletionStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The goal assistant's jobs from the app's start: J38 a goal idea typed on the examples screen becomes SMART goals to
 * pick from, J39 a goal's generated action plan is reviewed, then accepted or rejected. The chat-completion stand-in
 * answers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class GPTJobsTest {

    private lateinit var standIn: ChatCompletionStandIn

    @Before
    fun setUp() = AppLauncher.emptyDatabase()

    /** Signed in; the chat-completion stand-in takes the key the account's first sync brings. */
    private fun signIn(plan: Account.Plan) {
        AppLauncher.signIn(plan)
        standIn = ChatCompletionStandIn(AppLauncher.backend.account("ann@example.com")!!.gptKey).start()
        System.setProperty(ApiClient.API_URL_PROPERTY, standIn.url)
    }

    @After
    fun tearDown() {
        standIn.stop()
        System.clearProperty(ApiClient.API_URL_PROPERTY)
    }

    private fun <T> stored(model: suspend () -> T): T = runBlocking { model() }

    private fun goals(): List<Goal> = stored { Goal.get().await() }

    private fun tasks(): List<Task> = stored { Task.get().await().filter { !it.isTemplate } }

    private fun milestonesOf(goal: Goal) = goals().filter { it.parentObjectId == goal.objectId }

    /**
     * Runs the main looper, its clock moving on by frames (the app bar's menu is rebuilt on the next frame), until [done]
     * holds (the answer comes from the stand-in on another thread).
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun latestDialogMessage(): String = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Goals tab, "tap to add", a category: the examples screen, where a goal idea is typed and sent with the plus. */
    private fun askOnExamples(main: MainActivity, idea: String) {
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<View>(R.id.tap_to_add_goal_tv).performClick()
        AppLauncher.idle()
        AppLauncher.shown(main).requireView().findViewWithTag<View>("health_and_wellness").performClick()
        AppLauncher.idle()
        val examples = AppLauncher.shown(main) as ExamplesFragment
        examples.requireView().findViewById<EditText>(R.id.et_title).setText(idea)
        examples.requireView().findViewById<View>(R.id.add_goal_plus_iv).performClick()
        AppLauncher.idle()
    }

    /** A unit the first sync brings, which the SMART goals of "Run 10 km" name. */
    private fun storeUnitKm() = stored { Unit().apply { name = "km"; category = "Distance"; isDefault = true }.save().await() }

    /** On the Free plan: the idea is sent with the one trial, and the second of the SMART goals offered is picked. */
    private fun pickSmartGoal(main: MainActivity, idea: String): String {
        askOnExamples(main, idea)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var options: SmartGoalOptionsDialogFragment? = null
        waitFor {
            options = main.supportFragmentManager.findFragmentByTag("SmartGoalOptionsDialogFragment") as? SmartGoalOptionsDialogFragment
            options?.view != null
        }
        val list = options!!.requireView().findViewById<RecyclerView>(R.id.goal_options_rv)
        assertEquals(5, list.adapter!!.itemCount)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        val picked = AppLauncher.texts(row).single()
        row.findViewById<View>(R.id.diary_day_tv).performClick()
        AppLauncher.idle()
        return picked
    }

    private fun planList(plan: GoalPlanFragment): RecyclerView = plan.requireView().findViewById(R.id.goal_plan_rv)

    /** Waits until the plan's list shows a row with [text]. */
    private fun waitForRow(plan: GoalPlanFragment, text: String) {
        val list = planList(plan)
        waitFor { (0 until list.childCount).any { AppLauncher.texts(list.getChildAt(it)).contains(text) } }
    }

    /** The item the app bar shows with [title] (the toolbar puts the fragment's menu items beside it as text views). */
    private fun appBarItem(main: MainActivity, title: String): View? =
        listOf(main.getAppBarLeftView(), main.getAppBarRightView())
            .flatMap { bar -> (0 until bar.childCount).map { bar.getChildAt(it) } }
            .firstOrNull { it is TextView && it.text.toString() == title && it.visibility == View.VISIBLE }

    /** Review mode: the plan is titled for review and the app bar offers accept and reject (R.menu.goals_plan_gpt_options). */
    private fun inReview(main: MainActivity): Boolean =
        main.binding.inAppBarLayout.toolbar.title == main.getString(R.string.review_plan) &&
            appBarItem(main, "Accept") != null && appBarItem(main, "Reject") != null

    private fun assertInReview(main: MainActivity, plan: GoalPlanFragment) {
        waitFor { plan.requireView().findViewById<View>(R.id.bottom_buttons_container).visibility == View.GONE }
        waitFor { inReview(main) }
    }

    @Test
    fun j38GoalIdeaBecomesASmartGoalInGoalDetails() {
        signIn(Account.Plan.Free)
        storeUnitKm()
        val main = AppLauncher.launch().get()

        val picked = pickSmartGoal(main, "Run 10 km")

        assertTrue(picked.startsWith("Run 10 km by "))
        assertTrue(standIn.prompts.single().contains("goal: Run 10 km"))
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertEquals(picked, details.requireView().findViewById<EditText>(R.id.et_name).text.toString())
        assertEquals("10", details.requireView().findViewById<EditText>(R.id.target_value_et).text.toString())
    }

    @Test
    fun j39AskedPlanIsSavedForReviewAndAcceptingKeepsIt() {
        signIn(Account.Plan.Pro)
        val goal = stored {
            Goal(name = "Learn Spanish", major = true).apply { save().await() }
        }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        val goalsList = (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<RecyclerView>(R.id.rv_goals)
        fun goalRow() = (0 until goalsList.childCount).map { goalsList.getChildAt(it) }.firstOrNull { AppLauncher.texts(it).contains("Learn Spanish") }
        waitFor { goalRow() != null }
        goalRow()!!.performClick()
        AppLauncher.idle()
        val plan = AppLauncher.shown(main) as GoalPlanFragment

        plan.requireView().findViewById<View>(R.id.goal_plan_ask_chat_GPT_btn).performClick()
        AppLauncher.idle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertInReview(main, plan)

        // Five milestones, each with four activities and one routine, stored under the goal and shown for review.
        val milestones = milestonesOf(goal)
        assertEquals(5, milestones.size)
        val items = tasks().filter { task -> milestones.any { it.objectId == task.goalId } }
        assertEquals(25, items.size)
        assertEquals(5, items.count { it.isRecurring })
        waitForRow(plan, "Research: Learn Spanish")
        assertEquals(View.GONE, plan.requireView().findViewById<View>(R.id.bottom_buttons_container).visibility)

        appBarItem(main, "Accept")!!.performClick()
        AppLauncher.idle()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppLauncher.idle()

        waitFor { !inReview(main) }
        assertEquals(View.VISIBLE, plan.requireView().findViewById<View>(R.id.bottom_buttons_container).visibility)
        waitFor { goals().single { it.objectId == goal.objectId }.hasAcceptedGPTPlan }
        assertEquals(5, milestonesOf(goal).size)
        assertEquals(25, tasks().size)
        // Pro counts the plan: 4 of 5 left this month.
        assertEquals(4, GPTViewModel(main.application).numberOfRemainingGoalPlans())
    }

    @Test
    fun aPickedSmartGoalGetsItsPlanOnNextAndRejectingRemovesIt() {
        signIn(Account.Plan.Free)
        storeUnitKm()
        val main = AppLauncher.launch().get()
        val picked = pickSmartGoal(main, "Run 10 km")
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        details.requireView().findViewById<WEditText>(R.id.et_starting_value).text = "0"

        details.onOptionsItemSelected(RoboMenuItem(R.id.next))
        waitFor { AppLauncher.shown(main) is GoalPlanFragment }

        val goal = goals().single { it.name == picked }
        assertTrue(goal.isSMART)
        assertEquals("km", stored { Unit.findById(goal.unitId).await() }!!.name)
        assertEquals(5, milestonesOf(goal).size)
        assertEquals(25, tasks().size)
        val plan = AppLauncher.shown(main) as GoalPlanFragment
        assertInReview(main, plan)
        waitForRow(plan, "Research: $picked")

        appBarItem(main, "Reject")!!.performClick()
        waitFor { milestonesOf(goal).isEmpty() && tasks().isEmpty() }
        waitFor { !inReview(main) }
        assertNotNull(goals().single { it.objectId == goal.objectId })
    }

    @Test
    fun onTheFreePlanASecondGenerationMeetsTheUpgradePrompt() {
        signIn(Account.Plan.Free)
        // The one trial was taken earlier.
        PrefManager.isGPTFreeTrialUsed = true
        val main = AppLauncher.launch().get()

        askOnExamples(main, "Read 12 books")

        assertEquals(main.getString(R.string.ask_gpt_upgrade_message), latestDialogMessage())
        assertEquals(main.getString(R.string.upgrade), latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        assertTrue(AppLauncher.shown(main) is ExamplesFragment)
        assertTrue(standIn.prompts.isEmpty())
    }

    @Test
    fun anEmptyIdeaIsNotSent() {
        signIn(Account.Plan.Pro)
        val main = AppLauncher.launch().get()

        askOnExamples(main, "")

        // No assistant offer: goal details opens at once for the user to fill in.
        assertTrue(AppLauncher.shown(main) is GoalDetailsFragment)
        assertTrue(standIn.prompts.isEmpty())
        assertEquals(5, GPTViewModel(main.application).numberOfRemainingGoalPlans())
    }
}
