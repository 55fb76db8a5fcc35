package com.dorsafen.goalswizard.goals

import android.graphics.drawable.LayerDrawable
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.LifeChartFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.RealityCheckFragment
import com.dorsafen.goalswizard.fragments.TheProcessFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.goals.SetNewGoalFragment
import com.dorsafen.goalswizard.ui.main.goals.goalcategories.GoalCategoriesFragment
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.ui.main.goals.projects.AddProjectFragment
import com.dorsafen.goalswizard.ui.main.goals.projects.ProjectsFragment
import com.dorsafen.goalswizard.ui.main.goals.stats.GoalStatsFragment
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.google.android.material.tabs.TabLayout
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/**
 * The onboarding pick (J18), "the process" (J19), the reality check and its life chart (J20), goal
 * statistics (J33) and projects (J35), from the app's start.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class GoalScreensJobsTest {

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    @After
    fun defaultVariant() {
        System.clearProperty(ApplicationUtil.FLAVOR_PROPERTY)
    }


    private fun MainActivity.menu(id: Int) {
        AppLauncher.shown(this).onOptionsItemSelected(RoboMenuItem(id))
        AppLauncher.idle()
    }

    private fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        AppLauncher.idle()
    }

    /** A guest who started onboarding earlier (a temporary account's name is stored) opens the app in [variant]. */
    private fun launchOnboardingGuest(variant: String): MainActivity {
        System.setProperty(ApplicationUtil.FLAVOR_PROPERTY, variant)
        PrefManager.tempUsername = "guest-4711"
        return AppLauncher.launch().get().also { AppLauncher.idle() }
    }

    /** Signed in, on the Goals tab. */
    private fun openGoals(plan: Account.Plan = Account.Plan.Free, data: suspend () -> Unit = {}): MainActivity {
        AppLauncher.signIn(plan)
        runBlocking { data() }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
        return main
    }

    private fun daysAgo(days: Int): Date =
        Calendar.getInstance().apply { add(Calendar.DATE, -days) }.time.removeTime()!!

    private fun result(goalId: Long, daysAgo: Int, amount: Double) =
        GoalProgress(goalId, amount, daysAgo(daysAgo).toStringFormat("MM/dd/yyyy"))

    /** A goal counted up to 100 from ten days ago, with results on three days. */
    private suspend fun trackedGoal(name: String, status: String? = null): Long {
        val id = Goal(
            name = name, major = true, status = status, quantitativeTarget = 100.0,
            targetType = "discrete", startingDate = daysAgo(10)
        ).save().await()
        for ((day, amount) in listOf(9 to 5.0, 5 to 10.0, 0 to 20.0)) result(id, day, amount).save().await()
        return id
    }

    private fun statsList(main: MainActivity) =
        (AppLauncher.shown(main) as GoalStatsFragment).requireView().findViewById<RecyclerView>(R.id.rv_goal_stats)

    private fun cards(main: MainActivity): List<View> {
        val list = statsList(main)
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 400, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    // J18

    /** J18: a guest in onboarding who picks the action plan is asked to sign up first. */
    @Test
    fun j18ActionPlanAsksAGuestToSignUp() {
        val main = launchOnboardingGuest("ProductivityWizard")
        assertTrue(AppLauncher.shown(main) is SetNewGoalFragment)
        main.tap(R.id.actions_plan_container)
        assertEquals(R.id.sign_up_fragment, AppLauncher.destination(main))
    }

    @Test
    fun j18TeamGoalOpensTheGoalCategoriesOnTheGoalsTab() {
        val main = launchOnboardingGuest("ProductivityWizard")
        main.tap(R.id.team_goal_container)
        assertTrue(AppLauncher.shown(main) is GoalCategoriesFragment)
        assertTrue(main.binding.navView.menu.findItem(R.id.navigation_goals).isChecked)
    }

    @Test
    fun j18RecurringGoalOpensTheExamplesOutsideSuccessWizard() {
        val main = launchOnboardingGuest("ProductivityWizard")
        main.tap(R.id.recurring_container)
        assertEquals(R.id.examplesFragment, AppLauncher.destination(main))
    }

    // J19 and J20

    /** J19: in the SW onboarding the reality check, life chart, dreams and life vision lead to "the process", then to the pick. */
    @Test
    fun j19TheProcessLeadsOnToSettingAGoal() {
        val main = launchOnboardingGuest("SuccessWizard")
        assertTrue(AppLauncher.shown(main) is RealityCheckFragment)
        main.menu(R.id.next)
        assertTrue(AppLauncher.shown(main) is LifeChartFragment)
        main.menu(R.id.next)
        idleUntil { AppLauncher.destination(main) == R.id.dreams_fragment }
        main.menu(R.id.next)
        assertEquals(R.id.life_vision_fragment, AppLauncher.destination(main))
        main.menu(R.id.next)
        assertTrue(AppLauncher.shown(main) is TheProcessFragment)
        main.tap(R.id.process_lets_go_btn)
        assertTrue(AppLauncher.shown(main) is SetNewGoalFragment)
    }

    /** J20: More ▸ Reality check lists the account's questions; an answer is kept, and Next scores the life areas and keeps them for the day. */
    @Test
    fun j20RealityCheckThenTheLifeChart() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        val more = main.window.decorView
        com.dorsafen.goalswizard.more.Views.tap(more, AppLauncher.context.getString(R.string.reality_check))
        assertEquals(R.id.reality_check_fragment, AppLauncher.destination(main))
        idleUntil { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("How is my health these days?") }
        // The answer is typed in its row and saved when the page goes on.
        AppLauncher.shown(main).requireView().findViewById<android.widget.EditText>(R.id.tv_answer_1).setText("Walking daily now")

        main.menu(R.id.next)
        idleUntil { runBlocking { QuestionAnswer.find(buildQuery("questionAnswer", "type = ?", "reality_check")).await() }.first().value == "Walking daily now" }
        val chart = AppLauncher.shown(main) as LifeChartFragment
        val areas = chart.requireView().findViewById<LinearLayout>(R.id.life_chart_areas_container)
        assertEquals(AppLauncher.context.resources.getStringArray(R.array.life_chart_areas).size, areas.childCount)
        areas.getChildAt(0).findViewById<SeekBar>(R.id.life_area_sb).progress = 8
        main.menu(R.id.next)
        idleUntil { AppLauncher.destination(main) == R.id.navigation_more }

        val today = Date().toStringFormat("MM/dd/yyyy")
        val saved = runBlocking { NewLifeChart.find(buildQuery("newLifeChart", "date = ?", today)).await() }.single()
        assertEquals(8, saved.values[0])
        assertEquals("Health", saved.areas[0])
        val diary = runBlocking { Diary.find(buildQuery("diary", "messageSubject = ?", "My Life Chart")).await() }.single()
        assertEquals(today, diary.messageDate)
    }

    /** A second life chart on the same day changes the day's chart instead of adding one. */
    @Test
    fun j20OneLifeChartADay() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        repeat(2) { round ->
            com.dorsafen.goalswizard.more.Views.tap(main.window.decorView, AppLauncher.context.getString(R.string.reality_check))
            main.menu(R.id.next)
            val areas = AppLauncher.shown(main).requireView().findViewById<LinearLayout>(R.id.life_chart_areas_container)
            idleUntil { round == 0 || areas.getChildAt(1).findViewById<SeekBar>(R.id.life_area_sb).progress == 2 }
            areas.getChildAt(1).findViewById<SeekBar>(R.id.life_area_sb).progress = 2 + round
            main.menu(R.id.next)
            idleUntil { AppLauncher.destination(main) == R.id.navigation_more }
        }
        val charts = runBlocking { NewLifeChart.get().await() }
        assertEquals(1, charts.size)
        assertEquals(3, charts.single().values[1])
        assertEquals(1, runBlocking { Diary.find(buildQuery("diary", "messageSubject = ?", "My Life Chart")).await() }.size)
    }

    /** During onboarding the reality check offers only Next and swallows the back key. */
    @Test
    fun j20OnboardingSwallowsTheBackKey() {
        val main = launchOnboardingGuest("SuccessWizard")
        val check = AppLauncher.shown(main) as RealityCheckFragment
        assertEquals(R.menu.next, check.menuId)
        assertTrue(check.requireView().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        AppLauncher.idle()
        assertEquals(R.id.reality_check_fragment, AppLauncher.destination(main))
    }

    // J33

    /** J33: Goals ▸ Stats shows a card per goal with last week's seven days, then the month and the year. */
    @Test
    fun j33GoalStatisticsByWeekMonthAndYear() {
        val main = openGoals { trackedGoal("Read 100 books") }
        main.menu(R.id.stats)
        assertEquals(R.id.goalStatsFragment, AppLauncher.destination(main))
        idleUntil { (statsList(main).adapter?.itemCount ?: 0) == 1 }
        var card = cards(main).single()
        assertEquals("Read 100 books", card.findViewById<TextView>(R.id.goal_name_tv).text.toString())
        // Ten days from the start to today: the week keeps the last seven, labelled by weekday up to today.
        assertEquals(7, card.findViewById<LinearLayout>(R.id.progress_container).childCount)
        val labels = AppLauncher.texts(card.findViewById(R.id.labels_container))
        assertEquals(7, labels.size)
        assertEquals(Date().toStringFormat("EEE"), labels.last())

        val tabs = (AppLauncher.shown(main) as GoalStatsFragment).requireView().findViewById<TabLayout>(R.id.goal_stats_tab_layout)
        tabs.getTabAt(1)!!.select()
        idleUntil { cards(main).single().findViewById<LinearLayout>(R.id.progress_container).childCount == 11 }
        tabs.getTabAt(2)!!.select()
        idleUntil { cards(main).single().findViewById<LinearLayout>(R.id.progress_container).childCount == 13 }
        card = cards(main).single()
        assertEquals(5, AppLauncher.texts(card.findViewById(R.id.labels_container)).size)
    }

    /** The running total of a counted goal: the start, then each day's results added. */
    @Test
    fun j33WeeklyBarsFollowTheRunningTotal() {
        val main = openGoals { trackedGoal("Save 100 dollars") }
        main.menu(R.id.stats)
        idleUntil { (statsList(main).adapter?.itemCount ?: 0) == 1 }
        val bars = cards(main).single().findViewById<LinearLayout>(R.id.progress_container)
        // Days 6..0 ago the total reads 5, then 15 from five days ago, 35 today; the bars start from the smallest (5).
        val values = (0 until bars.childCount).map {
            ((bars.getChildAt(it) as LinearLayout).getChildAt(0) as android.widget.ProgressBar).progress
        }
        assertEquals(listOf(0, 10, 10, 10, 10, 10, 30), values)
        // Each bar is filled as far as its value (a level of 10000 fills the bar).
        val levels = (0 until bars.childCount).map {
            val bar = (bars.getChildAt(it) as LinearLayout).getChildAt(0) as android.widget.ProgressBar
            (bar.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).level
        }
        assertEquals(listOf(0, 3333, 3333, 3333, 3333, 3333, 10000), levels)
    }

    /** Completed and paused goals are left out; a goal without results offers to start tracking, which opens its results. */
    @Test
    fun j33OnlyActiveGoalsAndStartTracking() {
        var fresh = 0L
        val main = openGoals {
            trackedGoal("Finished goal", status = "Completed")
            trackedGoal("Paused goal", status = "On Hold")
            fresh = Goal(name = "Run 5 km", major = true, quantitativeTarget = 5.0, targetType = "discrete", startingDate = daysAgo(1)).save().await()
        }
        main.menu(R.id.stats)
        idleUntil { (statsList(main).adapter?.itemCount ?: 0) > 0 }
        val card = cards(main).single()
        assertEquals("Run 5 km", card.findViewById<TextView>(R.id.goal_name_tv).text.toString())
        val start = card.findViewById<View>(R.id.start_tracking_btn)
        assertEquals(View.VISIBLE, start.visibility)
        start.performClick()
        AppLauncher.idle()
        assertEquals(R.id.goalResultFragment, AppLauncher.destination(main))
        assertEquals(fresh, AppLauncher.shown(main).requireArguments().getLong("goalObjectID"))
    }

    // J35

    /** J35: Goals ▸ Projects ▸ + names a project; the bar's Done, shown once it has a name, saves it; it is listed, and its "Add a goal" row opens a new goal in that project. */
    @Test
    fun j35AddAProjectAndAGoalInIt() {
        val main = openGoals(Account.Plan.Premium)
        main.menu(R.id.projects)
        assertTrue(AppLauncher.shown(main) is ProjectsFragment)
        main.menu(R.id.plus)
        assertTrue(AppLauncher.shown(main) is AddProjectFragment)
        idleUntil { main.findViewById<EditText>(R.id.add_project_category_tv) != null }
        AppLauncher.idle()
        main.findViewById<EditText>(R.id.add_project_category_tv).setText("Home renovation")
        com.dorsafen.goalswizard.more.Views.tap(main.getAppBarRightView(), "Done")
        idleUntil { AppLauncher.shown(main) is ProjectsFragment }
        val project = runBlocking { GoalType.get().await() }.single { it.name == "Home renovation" }

        val list = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.projects_rv)
        idleUntil { (list.adapter?.itemCount ?: 0) >= 2 }
        val root = AppLauncher.shown(main).requireView()
        assertNotNull(com.dorsafen.goalswizard.more.Views.find(root, "Home renovation"))
        com.dorsafen.goalswizard.more.Views.tap(root, AppLauncher.context.getString(R.string.add_goal_to_project))
        assertEquals(R.id.goalDetailsFragment, AppLauncher.destination(main))
        val details = ViewModelProvider(main)[GoalDetailsViewModel::class.java]
        assertEquals(project.objectId, details.tempGoal.typeId)
    }

    /** On the Free plan, projects meet the upgrade prompt. */
    @Test
    fun j35ProjectsOnFreeShowTheUpgradePrompt() {
        val main = openGoals()
        main.menu(R.id.projects)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
    }

    /** A project lists its goals under it with the average of their progress; ticking it completes it. */
    @Test
    fun j35AProjectListsItsGoalsAndCompletes() {
        val main = openGoals(Account.Plan.Premium) {
            val type = GoalType(name = "Garden").save().await()
            Goal(name = "Plant trees", typeId = type).save().await()
            Goal(name = "Build a shed", typeId = type).save().await()
        }
        main.menu(R.id.projects)
        val root = AppLauncher.shown(main).requireView()
        val list = root.findViewById<RecyclerView>(R.id.projects_rv)
        idleUntil { (list.adapter?.itemCount ?: 0) == 4 }
        assertNotNull(com.dorsafen.goalswizard.more.Views.find(root, "Plant trees"))
        assertNotNull(com.dorsafen.goalswizard.more.Views.find(root, "Build a shed"))
        list.scrollToPosition(0)
        AppLauncher.idle()
        root.findViewById<View>(R.id.project_complete_iv).performClick()
        idleUntil { runBlocking { GoalType.get().await() }.single { it.name == "Garden" }.isCompleted }
        assertFalse(runBlocking { GoalType.get().await() }.any { it.name == "Garden" && !it.isCompleted })
    }
}
