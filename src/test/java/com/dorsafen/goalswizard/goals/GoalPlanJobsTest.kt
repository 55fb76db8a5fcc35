/*
 * Drives the goal plan screen and the screens reached from it through Robolectric, then checks
 * both what is shown and what ends up stored. Each test starts from an emptied database and signs
 * in only if no account is current. It stores goals, tasks, results or shares directly through the
 * models with blocking calls, then launches MainActivity on a chosen bottom-navigation tab.
 * Navigation clicks real views, context-menu items and options items, then calls AppLauncher.idle.
 * Where the app saves or redraws later, waitFor polls until a condition holds. Assertions read the
 * shown fragment or destination, the latest dialog or toast, and the models reloaded from storage.
 */
package com.dorsafen.goalswizard.goals

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ExamplesFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.CongratulationDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.linkedgoal.LinkedGoalFragment
import com.dorsafen.goalswizard.ui.main.goals.milestone.MilestoneDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.milestone.MilestonesFragment
import com.dorsafen.goalswizard.ui.main.goals.myplan.GoalPlanFragment
import com.dorsafen.goalswizard.ui.main.goals.myresults.GoalResultFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A goal's plan (J29) and what is reached from it: milestones, items, results, sharing; linking and examples (J30-J37). */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that the plan's list shows all its rows under the goal's header and buttons.
@Config(qualifiers = "w400dp-h1600dp")
class GoalPlanJobsTest {

    /**
     * Runs before each test, so counts such as goals().size and calls to single() see only what
     * that test stored.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * Runs a suspending model call to completion on the test thread, so stores and reads happen in
     * plain sequence with the UI steps.
     */
    private fun <T> stored(model: suspend () -> T): T = runBlocking { model() }

    /** A goal, stored; the first of a test is made once signed in (on the Free plan unless the test signed in already). */
    private fun goal(name: String, parent: Goal? = null): Goal {
        // Signing in only when no account is current keeps a plan chosen earlier in the test. For
        // example, after AppLauncher.signIn(Account.Plan.Premium) the goals are made on Premium.
        if (Account.currentAccount() == null) AppLauncher.signIn()
        // Without a parent, the goal gets parentObjectId 0 and major = true. With one, it becomes
        // a non-major child linked by the parent's objectId. The returned goal carries the id the
        // save produced, so children and assertions can refer to it.
        return stored { Goal(parentObjectId = parent?.objectId ?: 0, name = name, major = parent == null).apply { objectId = save().await() } }
    }

    /** The user's goals (not the account's default ones). */
    private fun goals(): List<Goal> = stored { Goal.get().await().filter { !it.isDefault } }

    /**
     * Template tasks are filtered out, so only tasks stored by the test or created through the
     * app's screens are counted.
     */
    private fun tasks(): List<Task> = stored { Task.get().await().filter { !it.isTemplate } }

    /**
     * Checks the condition every 50 ms, idling the app between checks, for at most 8 seconds. On
     * timeout it returns without failing, leaving the check to the assertion or lookup that
     * follows it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 8000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
    }

    private fun openTab(tab: Int, plan: Account.Plan): MainActivity {
        // The plan argument matters only when no account is current; an account already signed in
        // keeps its own plan.
        if (Account.currentAccount() == null) AppLauncher.signIn(plan)
        val main = AppLauncher.launch().get()
        // Setting the bottom navigation's selected item switches tabs the same way a tap does.
        main.binding.navView.selectedItemId = tab
        AppLauncher.idle()
        return main
    }

    /** The list's row that shows [text], once it is there. */
    private fun row(list: RecyclerView, text: String): View {
        // Searches only the rows currently laid out as children of the list, so a row scrolled off
        // screen is never found. This is why the class asks for a tall screen.
        fun find() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { AppLauncher.texts(it).contains(text) }
        waitFor { find() != null }
        // The failure message lists the texts of every laid-out row, so the row that was expected
        // can be compared with what was shown.
        return find() ?: throw AssertionError("no row '$text' in ${(0 until list.childCount).map { AppLauncher.texts(list.getChildAt(it)) }}")
    }

    /** From the Goals tab, a tap on the goal's row opens its plan. */
    private fun openPlan(goal: Goal, plan: Account.Plan = Account.Plan.Free): Pair<MainActivity, GoalPlanFragment> {
        val main = openTab(R.id.navigation_goals, plan)
        val goals = AppLauncher.shown(main) as GoalsFragment
        row(goals.requireView().findViewById(R.id.rv_goals), goal.name).performClick()
        AppLauncher.idle()
        // The tap must lead straight to the plan; the cast fails the test if any other fragment is
        // shown.
        return main to AppLauncher.shown(main) as GoalPlanFragment
    }

    @Test
    @Config(qualifiers = "w320dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // lines broken as the device's fonts measure them
    fun thePlansFirstTipPointingAtTheTopRightReadsInWholeWordsInsideTheWindow() {
        val goal = goal("Run a marathon")
        // Tooltips are switched on so that opening the plan brings up its first coach-mark tip.
        PrefManager.toolTip = true
        // A new process starts with no upgrade overlay open; an earlier test in this JVM may have left one open.
        CoachMarkController.upgradeOptionFragmentFinish()
        val (main, _) = openPlan(goal)
        val decor = main.window.decorView as ViewGroup
        // The tip is taken as the first child of a FrameLayout that is the decor view's last
        // child. It is null until that overlay has been added.
        fun tip() = (decor.getChildAt(decor.childCount - 1) as? FrameLayout)?.getChildAt(0) as? TextView
        // The app's own frames lay the tip out (it comes in during a layout pass).
        waitFor { (tip()?.width ?: 0) > 0 }
        val tip = tip()!!
        assertTrue(tip.width > 0)
        // The tip's x position in the window. It must start at 0 or later and end within the
        // decor's width: left 20 plus width 280 fits a decor 320 wide, while left 60 with the same
        // width does not.
        val left = IntArray(2).also { tip.getLocationInWindow(it) }[0]
        assertTrue("$left + ${tip.width} > ${decor.width}", left >= 0 && left + tip.width <= decor.width)
        val layout = tip.layout
        // For every line but the last, the character just before the line's end must be
        // whitespace, so no word is split across two lines.
        for (line in 0 until layout.lineCount - 1) assertTrue("line ${layout.getLineEnd(line)} breaks a word", tip.text[layout.getLineEnd(line) - 1].isWhitespace())
    }

    private fun planList(fragment: GoalPlanFragment): RecyclerView = fragment.requireView().findViewById(R.id.goal_plan_rv)

    /** The plan's "more" button, then an item of the goal's context menu. */
    private fun goalMenu(main: MainActivity, fragment: GoalPlanFragment, itemId: Int) {
        fragment.requireView().findViewById<View>(R.id.goal_plan_more_iv).performClick()
        AppLauncher.idle()
        // The context menu is a dialog fragment found by its tag. Each menu item view holds a
        // textView, and that textView takes the click.
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        menu.requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    /**
     * The cast fails the test when no dialog has been shown or the latest one is not an
     * AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Gives an empty string when there is no dialog or no message view, so callers can use
     * contains or isNotEmpty without null checks.
     */
    private fun latestDialogMessage(): String =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    @Test
    fun j29TickingAMilestoneOnThePlanCompletesItAndMovesTheProgress() {
        val goal = goal("Run a marathon")
        // With two milestones, completing one is half of them, so the progress label is expected
        // to read 50%.
        goal("Run 5 km", goal)
        goal("Run 10 km", goal)
        val (_, plan) = openPlan(goal)
        // Waiting for the second row first means the list is fully bound before the tick.
        row(planList(plan), "Run 10 km")
        row(planList(plan), "Run 5 km").findViewById<View>(R.id.iv_icon).performClick()
        waitFor { goals().single { it.name == "Run 5 km" }.status == "Completed" }
        assertEquals("Completed", goals().single { it.name == "Run 5 km" }.status)
        waitFor { AppLauncher.texts(plan.requireView().findViewById(R.id.tv_label_1)).any { it.contains("50%") } }
        // single() also requires the label to hold exactly one text.
        assertTrue(AppLauncher.texts(plan.requireView().findViewById(R.id.tv_label_1)).single().contains("50%"))
        // Once a milestone is completed, the progress container must be visible.
        assertEquals(View.VISIBLE, plan.requireView().findViewById<View>(R.id.goal_progress_container).visibility)
    }

    /** Ticking an activity on the plan shows its banner, which goes again; nothing says the goal was reached. */
    @Test
    fun j29TickingAnActivityDoesNotSayTheGoalIsReached() {
        val goal = goal("Run a marathon")
        // A one-off task linked directly to the goal, with no milestone in between.
        stored { Task(isRecurring = false).apply { name = "Buy running shoes"; goalId = goal.objectId }.save().await() }
        val (main, plan) = openPlan(goal)
        row(planList(plan), "Buy running shoes").findViewById<View>(R.id.goal_plan_task_check_cb).performClick()
        AppLauncher.idle()
        // Exactly one congratulation banner must be present right after the tick; idleUntil then
        // waits until it has been removed.
        val banner = main.supportFragmentManager.fragments.single { it is CongratulationDialogFragment }
        AppLauncher.idleUntil { !banner.isAdded }
        // The goal-completion dialog is looked up by tag in the plan's own fragment manager and
        // must not exist.
        assertNull(plan.parentFragmentManager.findFragmentByTag("CompleteGoalDialogFragment"))
    }

    @Test
    fun j30AMilestoneAddedFromThePlanIsStoredUnderTheGoal() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        plan.requireView().findViewById<View>(R.id.goal_plan_add_milestone_btn).performClick()
        AppLauncher.idle()
        val milestones = AppLauncher.shown(main) as MilestonesFragment
        milestones.requireView().findViewById<View>(R.id.btn_add_milestone).performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as MilestoneDetailsFragment
        details.requireView().findViewById<EditText>(R.id.et_name).setText("Run 5 km")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        // Saving a milestone returns to the milestones list, where the new row must appear before
        // the list's own done is pressed.
        assertTrue(AppLauncher.shown(main) is MilestonesFragment)
        row(milestones.requireView().findViewById(R.id.rv_milestones), "Run 5 km")
        milestones.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { goals().any { it.name == "Run 5 km" } }
        // The stored milestone's parent is the plan's goal, which is what places it under that
        // goal.
        assertEquals(goal.objectId, goals().single { it.name == "Run 5 km" }.parentObjectId)
    }

    @Test
    fun j31AnActivityAddedFromThePlanBelongsToTheGoal() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        plan.requireView().findViewById<View>(R.id.goal_plan_add_activity_btn).performClick()
        AppLauncher.idle()
        // From the plan, the add-activity button opens the activity details directly.
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        details.requireView().findViewById<EditText>(R.id.et_name).setText("Buy running shoes")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Buy running shoes" } }
        // The new task's goalId must be the plan's goal.
        assertEquals(goal.objectId, tasks().single { it.name == "Buy running shoes" }.goalId)
        AppLauncher.idle()
        // After saving, the app returns to a plan screen. That screen is fetched again to look for
        // the new row.
        assertTrue(AppLauncher.shown(main) is GoalPlanFragment)
        row(planList(AppLauncher.shown(main) as GoalPlanFragment), "Buy running shoes")
    }

    @Test
    fun j31AnActivityAddedFromAMilestonesMenuIsListedUnderIt() {
        val goal = goal("Run a marathon")
        val milestone = goal("Run 5 km", goal)
        val (main, plan) = openPlan(goal)
        // Each milestone row has its own more button, which opens the context menu for that
        // milestone.
        row(planList(plan), "Run 5 km").findViewById<View>(R.id.goal_plan_more_iv).performClick()
        AppLauncher.idle()
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        menu.requireView().findViewById<View>(R.id.add_activity).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        details.requireView().findViewById<EditText>(R.id.et_name).setText("Run twice a week")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Run twice a week" } }
        // single() also proves that only one task was created, and its goalId is the milestone's
        // rather than the top goal's.
        assertEquals(milestone.objectId, tasks().single().goalId)
        AppLauncher.idle()
        val list = planList(AppLauncher.shown(main) as GoalPlanFragment)
        row(list, "Run twice a week")
        val rows = (0 until list.childCount).map { AppLauncher.texts(list.getChildAt(it)) }
        // The activity's row must come after its milestone's row in the plan list.
        assertTrue(rows.indexOfFirst { it.contains("Run 5 km") } < rows.indexOfFirst { it.contains("Run twice a week") })
    }

    @Test
    fun j32AResultEnteredForTodayIsStored() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        goalMenu(main, plan, R.id.track_goal)
        val results = AppLauncher.shown(main) as GoalResultFragment
        val list = results.requireView().findViewById<RecyclerView>(R.id.goal_result_rv)
        // The header's EditText appears only once the results list is bound, so the test waits for
        // it before typing.
        waitFor { list.findViewById<EditText>(R.id.item_header_goal_result_et) != null }
        list.findViewById<EditText>(R.id.item_header_goal_result_et).setText("12")
        results.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { stored { GoalProgress.get().await() }.isNotEmpty() }
        val progress = stored { GoalProgress.get().await() }.single()
        assertEquals(goal.objectId, progress.goalId)
        // The typed "12" must be stored as the number 12.0 for the plan's goal.
        assertEquals(12.0, progress.progress, 0.0)
    }

    @Test
    fun j34SharingAGoalFromItsPlanIsPremiumOnly() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        goalMenu(main, plan, R.id.share_goal)
        // On Free, the share item brings up an upgrade prompt that mentions sharing, and the app
        // stays on the plan.
        assertTrue(latestDialogMessage().contains("share"))
        assertEquals(R.id.goalPlanFragment, AppLauncher.destination(main))
    }

    @Test
    fun j34OnPremiumSharingAGoalOpensTheShareScreen() {
        // Signing in on Premium first means goal() and openPlan keep Premium instead of signing in
        // on Free.
        AppLauncher.signIn(Account.Plan.Premium)
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal, Account.Plan.Premium)
        goalMenu(main, plan, R.id.share_goal)
        assertEquals(R.id.share_fragment, AppLauncher.destination(main))
    }

    @Test
    fun j36AToDoLinkedToAGoalIsStoredWithIt() {
        goal("Run a marathon")
        val main = openTab(R.id.navigation_activities, Account.Plan.Free)
        (AppLauncher.shown(main) as ActivitiesFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as ActivityDetailsFragment
        // Opens the goal picker, whose rows are the stored goals.
        details.requireView().findViewById<View>(R.id.container_link_to_goal).performClick()
        AppLauncher.idle()
        val linked = AppLauncher.shown(main) as LinkedGoalFragment
        row(linked.requireView().findViewById(R.id.rv_linked_goal), "Run a marathon").performClick()
        AppLauncher.idle()
        // The set item returns to the activity details with the chosen goal filled in.
        linked.onOptionsItemSelected(RoboMenuItem(R.id.set))
        AppLauncher.idle()
        val back = AppLauncher.shown(main) as ActivityDetailsFragment
        assertEquals("Run a marathon", back.requireView().findViewById<TextView>(R.id.tv_linked_goal_name).text.toString())
        back.requireView().findViewById<EditText>(R.id.et_name).setText("Buy running shoes")
        back.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { tasks().any { it.name == "Buy running shoes" } }
        // goals().single() works because this test stored only one goal.
        assertEquals(goals().single().objectId, tasks().single { it.name == "Buy running shoes" }.goalId)
    }

    /** Goals tab, tap to add, then the health category: its examples (the account's default goals). */
    private fun openHealthExamples(plan: Account.Plan): Pair<MainActivity, ExamplesFragment> {
        val main = openTab(R.id.navigation_goals, plan)
        (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<View>(R.id.tap_to_add_goal_tv).performClick()
        AppLauncher.idle()
        // The category row is looked up through the activity, which searches the whole window
        // rather than one fragment's view.
        main.findViewById<View>(R.id.health_wellness_tr).performClick()
        AppLauncher.idle()
        return main to AppLauncher.shown(main) as ExamplesFragment
    }

    @Test
    fun j37PickingAnExampleOpensANewGoalWithItsName() {
        val (main, examples) = openHealthExamples(Account.Plan.Free)
        // Plain examples are in rv_examples_regular; templates are in rv_examples_template, which
        // the next two tests use.
        row(examples.requireView().findViewById(R.id.rv_examples_regular), "Drink more water").performClick()
        AppLauncher.idle()
        // The offer to let the assistant set the goal up is declined.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        // The new goal's name field is prefilled with the example's name.
        assertEquals("Drink more water", details.requireView().findViewById<EditText>(R.id.et_name).text.toString())
    }

    @Test
    fun j37OnFreeATemplateMeetsTheUpgradePrompt() {
        val (main, examples) = openHealthExamples(Account.Plan.Free)
        row(examples.requireView().findViewById(R.id.rv_examples_template), "Run a 5 km race").performClick()
        AppLauncher.idle()
        assertTrue(latestDialogMessage().contains("template"))
        // On Free, nothing is copied: the app stays on the examples and no user goal is stored.
        assertEquals(R.id.examplesFragment, AppLauncher.destination(main))
        assertEquals(0, goals().size)
    }

    @Test
    fun j37OnPremiumATemplateBuildsTheGoalWithItsPlan() {
        val (main, examples) = openHealthExamples(Account.Plan.Premium)
        row(examples.requireView().findViewById(R.id.rv_examples_template), "Run a 5 km race").performClick()
        AppLauncher.idle()
        val copy = goals().single { it.name == "Run a 5 km race" }
        // The template is copied as a user goal together with its two milestones, which must be
        // listed in this order.
        assertEquals(listOf("Run 2 km without stopping", "Run 5 km in training"), goals().filter { it.parentObjectId == copy.objectId }.map { it.name })
        // After the copy, the app goes back to the Goals tab.
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
    }

    // Rules the jobs rest on.

    @Test
    fun aMilestoneWithoutANameIsRefused() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        plan.requireView().findViewById<View>(R.id.goal_plan_add_milestone_btn).performClick()
        AppLauncher.idle()
        main.findViewById<View>(R.id.btn_add_milestone).performClick()
        AppLauncher.idle()
        val details = AppLauncher.shown(main) as MilestoneDetailsFragment
        // A name made only of spaces counts as no name.
        details.requireView().findViewById<EditText>(R.id.et_name).setText("  ")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(main.getString(R.string.please_enter_mile_name), ShadowToast.getTextOfLatestToast())
        assertTrue(AppLauncher.shown(main) is MilestoneDetailsFragment)
        // Only the plan's goal is stored; the refused milestone was not saved.
        assertEquals(1, goals().size)
    }

    @Test
    fun completingAMilestoneWithOpenTasksOffersToCompleteThem() {
        val goal = goal("Run a marathon")
        val milestone = goal("Run 5 km", goal)
        // The open task belongs to the milestone, not to the top goal.
        stored { Task(isRecurring = false).apply { name = "Buy running shoes"; goalId = milestone.objectId }.save().await() }
        val (_, plan) = openPlan(goal)
        row(planList(plan), "Run 5 km").findViewById<View>(R.id.iv_icon).performClick()
        waitFor { latestDialogMessage().isNotEmpty() }
        // Ticking a milestone that has open tasks first asks whether to complete them too; the
        // positive button accepts.
        assertEquals(plan.getString(R.string.mark_completed_related_tasks), latestDialogMessage())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { tasks().single().isCompleted }
        assertTrue(tasks().single().isCompleted)
        // The same tick completes both the task and the milestone.
        assertEquals("Completed", goals().single { it.name == "Run 5 km" }.status)
    }

    @Test
    fun aMilestoneWithATargetAddsItToTheGoalsResultOfTheDay() {
        val goal = goal("Run a marathon")
        // Saved without goal(), with a quantitative target of 5.0.
        stored { Goal(parentObjectId = goal.objectId, name = "Run 5 km", quantitativeTarget = 5.0).save().await() }
        val (_, plan) = openPlan(goal)
        row(planList(plan), "Run 5 km").findViewById<View>(R.id.iv_icon).performClick()
        waitFor { stored { GoalProgress.get().await() }.isNotEmpty() }
        val progress = stored { GoalProgress.get().await() }.single()
        assertEquals(goal.objectId, progress.goalId)
        // Completing the milestone records its target, 5.0, as the goal's result for the day.
        assertEquals(5.0, progress.progress, 0.0)
        // The plan finishes its own work on the tick (the milestone completed, the progress shown) before the test ends.
        waitFor { goals().single { it.name == "Run 5 km" }.status == "Completed" }
        // The only milestone is complete, so the progress label is expected to reach 100%.
        waitFor { AppLauncher.texts(plan.requireView().findViewById(R.id.tv_label_1)).any { it.contains("100%") } }
        assertTrue(AppLauncher.texts(plan.requireView().findViewById(R.id.tv_label_1)).single().contains("100%"))
    }

    @Test
    fun onFreeASixthToDoFromThePlanMeetsTheUpgradePrompt() {
        val goal = goal("Run a marathon")
        // Five one-off to-dos that belong to no goal. On Free they already reach the limit the
        // prompt names ("5 Activities"), so adding another from the plan is refused.
        stored { repeat(5) { i -> Task(isRecurring = false).apply { name = "To-do $i" }.save().await() } }
        val (main, plan) = openPlan(goal)
        // The check runs only once all five are readable, so the prompt comes from the limit being
        // reached.
        waitFor { tasks().size == 5 }
        plan.requireView().findViewById<View>(R.id.goal_plan_add_activity_btn).performClick()
        AppLauncher.idle()
        assertTrue(latestDialogMessage().contains("5 Activities"))
        // The refusal keeps the plan shown; no details screen opens.
        assertTrue(AppLauncher.shown(main) is GoalPlanFragment)
    }

    @Test
    fun aCollaboratorIsNotOfferedToShareTheGoal() {
        AppLauncher.signIn(Account.Plan.Premium)
        val goal = goal("Run a marathon")
        stored {
            // Two share records for the goal, with the roles Owner and Collaborate. With these,
            // the goal's menu still offers tracking but not sharing.
            ShareObject(goal.objectId, "goal", "bob@example.com", "Owner").save().await()
            ShareObject(goal.objectId, "goal", "ann@example.com", "Collaborate").save().await()
        }
        val (main, plan) = openPlan(goal, Account.Plan.Premium)
        plan.requireView().findViewById<View>(R.id.goal_plan_more_iv).performClick()
        AppLauncher.idle()
        val menu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        assertNotNull(menu.requireView().findViewById<View>(R.id.track_goal))
        assertNull(menu.requireView().findViewById<View>(R.id.share_goal))
    }

    @Test
    fun milestonesWithoutADateComeFirstThenTheLatestDate() {
        val goal = goal("Run a marathon")
        stored {
            // Two milestones dated 10 and 40 days ahead, and one with no date.
            Goal(parentObjectId = goal.objectId, name = "Run 5 km", achieveDate = Date(Date().time + 10 * DAY)).save().await()
            Goal(parentObjectId = goal.objectId, name = "Run 10 km", achieveDate = Date(Date().time + 40 * DAY)).save().await()
            Goal(parentObjectId = goal.objectId, name = "Buy running shoes").save().await()
        }
        val (_, plan) = openPlan(goal)
        val list = planList(plan)
        row(list, "Run 5 km")
        // The expected order puts the undated milestone first, then the later date before the
        // earlier one.
        val names = listOf("Buy running shoes", "Run 10 km", "Run 5 km")
        val shown = (0 until list.childCount).map { AppLauncher.texts(list.getChildAt(it)) }
            .mapNotNull { texts -> names.firstOrNull { texts.contains(it) } }
        assertEquals(names, shown)
    }

    @Test
    fun aResultSetToZeroIsDeleted() {
        val goal = goal("Run a marathon")
        // Today's day, written as MM/dd/yyyy in the US locale, matches the stored day of the
        // result the results screen shows.
        val today = java.text.SimpleDateFormat("MM/dd/yyyy", java.util.Locale.US).format(Date())
        stored { GoalProgress(goal.objectId, 12.0, today).save().await() }
        val (main, plan) = openPlan(goal)
        goalMenu(main, plan, R.id.track_goal)
        val results = AppLauncher.shown(main) as GoalResultFragment
        val list = results.requireView().findViewById<RecyclerView>(R.id.goal_result_rv)
        waitFor { list.findViewById<EditText>(R.id.item_header_goal_result_et) != null }
        // Entering 0 for today must remove the stored result rather than keep a zero.
        list.findViewById<EditText>(R.id.item_header_goal_result_et).setText("0")
        results.onOptionsItemSelected(RoboMenuItem(R.id.done))
        waitFor { stored { GoalProgress.get().await() }.isEmpty() }
        assertEquals(emptyList<GoalProgress>(), stored { GoalProgress.get().await() })
    }

    /** A result with a fraction shows in the results list on a device whose numbers are Arabic (decimal separator "٫"). */
    @Test
    fun aFractionalResultShowsUnderAnArabicLocale() {
        val goal = goal("Run a marathon")
        val (main, plan) = openPlan(goal)
        val locale = Locale.getDefault()
        // The try/finally puts the default locale back, so later tests in the same JVM run with
        // their usual locale.
        try {
            Locale.setDefault(Locale("ar"))
            // Stored as the app writes the day in that locale.
            stored { GoalProgress(goal.objectId, 2.5, Date().toStringFormat("MM/dd/yyyy")).save().await() }
            goalMenu(main, plan, R.id.track_goal)
            val list = (AppLauncher.shown(main) as GoalResultFragment).requireView().findViewById<RecyclerView>(R.id.goal_result_rv)
            waitFor { list.findViewById<EditText>(R.id.item_header_goal_result_et)?.text?.isNotEmpty() == true }
            // Even under this locale, the field shows the value as "2.5", with a dot.
            assertEquals("2.5", list.findViewById<EditText>(R.id.item_header_goal_result_et).text.toString())
        } finally {
            Locale.setDefault(locale)
        }
    }

    private companion object {
        /**
         * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. The L makes it a Long, so 40 *
         * DAY (3,456,000,000) does not overflow Int.
         */
        const val DAY = 24 * 60 * 60 * 1000L
    }
}
