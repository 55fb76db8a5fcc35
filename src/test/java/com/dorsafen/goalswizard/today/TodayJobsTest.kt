/*
 * Covers the Today screen with a signed-in account. It checks listing the day's to-dos under their
 * day parts, the free plan's limit of five, completing and opening a to-do, and adding one from
 * Today. It also checks the Display options dialog across a recreation, where the row menu tip
 * sits, the time log, and the morning and evening question screens that write answers and diary
 * entries. Helpers save records with runBlocking and read them back from Task, Diary and
 * QuestionAnswer, so a test can check the database as well as the screen. Later loads are awaited
 * with TodayTestSupport.waitUntil, whose result is asserted, and each UI step is followed by
 * AppLauncher.idle().
 */
package com.dorsafen.goalswizard.today

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.EditText
import com.dorsafen.goalswizard.today.TodayTestSupport.texts
import com.dorsafen.goalswizard.ui.main.today.TodayFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.QuestionDetailsFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.today.TodayTestSupport.row
import com.dorsafen.goalswizard.today.TodayTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment
import com.dorsafen.goalswizard.ui.main.today.dailyreflections.DailyReflectionsFragment
import com.dorsafen.goalswizard.ui.main.today.morningthoughts.MorningThoughtsFragment
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem

/** The Today jobs (J59-J69), from the app's start with a signed-in account. */
@RunWith(RobolectricTestRunner::class)
class TodayJobsTest {

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * Both readers block on the database call, so assertions see its rows directly.
     */
    private fun diaries(): List<Diary> = runBlocking { Diary.get().await() }
    private fun questions(): List<QuestionAnswer> = runBlocking { QuestionAnswer.get().await() }

    /**
     * Saves one non-recurring to-do dated today with the time of day removed; secondsSpent goes
     * into targetValue, for example 1800.0 for half an hour. save() runs inside apply before
     * objectId is assigned, so the returned task carries the saved id for later lookups.
     */
    private fun toDo(name: String, duration: Int = 0, secondsSpent: Double = 0.0): Task = runBlocking {
        Task(date = Date().removeTime(), isRecurring = false).apply {
            this.name = name
            this.duration = duration
            targetValue = secondsSpent
            objectId = save().await()
        }
    }

    /**
     * The plan is Free unless a test passes another.
     */
    private fun signedIn(plan: Account.Plan = Account.Plan.Free) = AppLauncher.signIn(plan)

    /**
     * Template tasks are filtered out, so only the user's own to-dos are counted.
     */
    private fun tasks(): List<Task> = runBlocking { Task.get().await().filter { !it.isTemplate } }

    /**
     * row(list, 0) is called before the list is returned, and its result is dropped; callers then
     * read the list's children directly.
     */
    private fun todayList(main: com.dorsafen.goalswizard.ui.main.MainActivity): RecyclerView {
        val list = (AppLauncher.shown(main) as TodayFragment).requireView().findViewById<RecyclerView>(R.id.rv_today)
        row(list, 0)
        return list
    }

    private fun rowShowing(main: com.dorsafen.goalswizard.ui.main.MainActivity, text: String): View {
        val list = todayList(main)
        // first fails with NoSuchElementException when no attached row shows the text.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(text) }
    }

    @Test
    fun j59TodayListsTheDaysToDos() {
        signedIn()
        toDo("Call the bank")
        val main = AppLauncher.launch().get()
        assertTrue(AppLauncher.shown(main) is TodayFragment)
        // waitUntil returns whether the condition came true in time, so a slow or missing load
        // fails here.
        assertTrue(waitUntil { texts(todayList(main)).contains("Call the bank") })
    }

    @Test
    fun aTimelessToDoIsAllDayAndAnEveningOneIsUnderEvening() {
        signedIn()
        toDo("Call the bank")
        // The second to-do is saved again after its time and day part are set to the evening.
        runBlocking { toDo("Read a book").apply { safeTime = "8:00 PM"; dayParts = listOf("Evening") }.save().await() }
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { texts(todayList(main)).containsAll(listOf("Call the bank", "Read a book")) })
        val shown = texts(todayList(main))
        val allDay = shown.indexOf(AppLauncher.context.getString(R.string.all_day))
        val evening = shown.indexOf(AppLauncher.context.getString(R.string.evening))
        // Worked example: in a shown list of [All day, Call the bank, Evening, Read a book], All
        // day at 0 comes before 1, and Evening at 2 lies between 1 and 3. A missing heading gives
        // -1 and fails.
        assertTrue(shown.toString(), allDay in 0 until shown.indexOf("Call the bank"))
        assertTrue(shown.toString(), shown.indexOf("Call the bank") < evening && evening < shown.indexOf("Read a book"))
    }

    @Test
    fun j60FreePlanStopsAtFiveToDos() {
        signedIn(Account.Plan.Free)
        // Five to-dos reach the free plan's limit before a sixth is tried.
        repeat(5) { toDo("To-do $it") }
        val main = AppLauncher.launch().get()
        val today = AppLauncher.shown(main) as TodayFragment
        assertTrue(waitUntil { texts(todayList(main)).contains("To-do 4") })
        today.onOptionsItemSelected(RoboMenuItem(R.id.plus))
        // The plus item opens a popup, and its hint item starts a new to-do.
        shadowOf(AppLauncher.context as android.app.Application).latestPopupWindow.contentView.findViewById<View>(R.id.dialog_hint_edit_tv).performClick()
        AppLauncher.idle()
        // At the limit, the app must stay on Today and show a dialog instead.
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /** Display options left open while the activity is recreated (a rotation): the restored dialog takes a pick and closes. */
    @Test
    fun displayOptionsOpenAcrossARecreationStillTakeAPick() {
        signedIn()
        val controller = AppLauncher.launch()
        (AppLauncher.shown(controller.get()) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.display_options))
        AppLauncher.idle()

        // recreate stands in for a rotation; the dialog is then found again by its tag on the new
        // activity's fragment manager.
        controller.recreate()
        AppLauncher.idle()
        val main = controller.get()
        val options = main.supportFragmentManager.findFragmentByTag(DisplayOptionsDialogFragment.TAG) as DisplayOptionsDialogFragment
        val rows = options.requireView().findViewById<RecyclerView>(R.id.rv_display_options)
        // The rows are waited on after the restore, before the list is measured and laid out.
        assertTrue(waitUntil { (rows.adapter?.itemCount ?: 0) > 0 })
        rows.measure(0, 0); rows.layout(0, 0, 1000, 3000)
        // A button of the dialog, which saves no choice that would outlast the test.
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { texts(it).contains(main.getString(R.string.opt_mini_guide)) }.performClick()
        AppLauncher.idle()

        // After the pick, the dialog fragment must be gone from the manager and the mini guide
        // must be the destination.
        assertTrue(main.supportFragmentManager.findFragmentByTag(DisplayOptionsDialogFragment.TAG) == null)
        assertEquals(R.id.miniGuideFragment, AppLauncher.destination(main))
    }

    @Test
    fun j61CheckingATodayItemCompletesIt() {
        signedIn()
        val task = toDo("Water the plants")
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { texts(todayList(main)).contains("Water the plants") })
        // Clicking the row's icon button must complete the to-do.
        rowShowing(main, "Water the plants").findViewById<View>(R.id.ib_icon).performClick()
        // The status is read back from the database, so the check covers the save, not only the
        // row.
        assertTrue(waitUntil { tasks().single { it.objectId == task.objectId }.status == "Completed" })
    }

    @Test
    fun anActivityAddedFromTodayIsDatedTodayAndListedThere() {
        signedIn()
        val main = AppLauncher.launch().get()
        (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        // This takes the same popup route as the limit test, but under the limit, so the details
        // screen opens.
        shadowOf(AppLauncher.context as android.app.Application).latestPopupWindow.contentView.findViewById<View>(R.id.dialog_hint_edit_tv).performClick()
        AppLauncher.idle()
        main.findViewById<EditText>(R.id.et_name).setText("Call the bank")
        (AppLauncher.shown(main) as ActivityDetailsFragment).onOptionsItemSelected(RoboMenuItem(R.id.done))
        assertTrue(waitUntil { tasks().any { it.name == "Call the bank" } })
        assertEquals(removeTime(Date()), tasks().single().date)
        assertTrue(waitUntil { texts(todayList(main)).contains("Call the bank") })
    }

    /** With a to-do, the tip on the row's menu button lies just under that button, as the app lays them out. */
    @Test
    fun theActivityMenuTipLiesUnderTheRowsMenuButton() {
        signedIn()
        // Tooltips are on, so the tips show once to-dos exist.
        PrefManager.toolTip = true
        // A new process starts with no upgrade overlay open; an earlier test in this JVM may have left one open.
        CoachMarkController.upgradeOptionFragmentFinish()
        val main = AppLauncher.launch().get()
        // Two to-dos are added through the app, each time waiting until Today is shown again
        // before the next.
        for (name in listOf("Call the bank", "Buy milk")) {
            (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
            shadowOf(AppLauncher.context as android.app.Application).latestPopupWindow.contentView.findViewById<View>(R.id.dialog_hint_edit_tv).performClick()
            AppLauncher.idle()
            main.findViewById<EditText>(R.id.et_name).setText(name)
            (AppLauncher.shown(main) as ActivityDetailsFragment).onOptionsItemSelected(RoboMenuItem(R.id.done))
            AppLauncher.idleUntil { AppLauncher.shown(main) is TodayFragment }
        }
        val decor = main.window.decorView as ViewGroup
        val menuTip = main.getString(R.string.start_edit_delete_activity)
        // The tip layer is taken as the decor's last child, or null when that is not a
        // FrameLayout; its first child is the tip's text.
        fun layer() = decor.getChildAt(decor.childCount - 1) as? FrameLayout
        fun tip() = layer()?.getChildAt(0) as? TextView
        // Each tap on the dimmed layer brings the next tip, as a user goes through them.
        AppLauncher.idleUntil {
            val shown = tip()
            // A tip that is not the menu one is tapped away on its layer; the loop ends once the
            // menu tip shows.
            if (shown != null && shown.text != menuTip) layer()!!.performClick()
            shown?.text == menuTip
        }
        AppLauncher.idle()
        val list = (AppLauncher.shown(main) as TodayFragment).requireView().findViewById<RecyclerView>(R.id.rv_today)
        val menu = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains("Call the bank") }.findViewById<View>(R.id.ib_options_menu)
        fun window(view: View) = IntArray(2).also { view.getLocationInWindow(it) }
        // The tip's top must equal the menu button's bottom in window coordinates. For example, a
        // button at y 300 that is 48 tall puts the tip at y 348.
        assertEquals(window(menu)[1] + menu.height, window(tip()!!)[1])
    }

    @Test
    fun tappingAToDoRowExpandsItAndASecondTapOpensIt() {
        signedIn()
        toDo("Call the bank")
        val main = AppLauncher.launch().get()
        assertTrue(waitUntil { texts(todayList(main)).contains("Call the bank") })
        // The first tap must leave the destination on Today.
        rowShowing(main, "Call the bank").performClick()
        AppLauncher.idle()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        // The row is found again by its text before the second tap, which must open the details of
        // that to-do.
        rowShowing(main, "Call the bank").performClick()
        AppLauncher.idle()
        assertEquals("Call the bank", (AppLauncher.shown(main) as ActivityDetailsFragment).requireView().findViewById<EditText>(R.id.et_name).text.toString())
    }

    @Test
    fun j69TimeLogShowsTheDaysTimeSpent() {
        signedIn()
        // Sixty is passed as the duration and 1800 seconds as time spent, so the time log has
        // something to list for this to-do.
        toDo("Write the report", duration = 60, secondsSpent = 1800.0)
        val main = AppLauncher.launch().get()
        (AppLauncher.shown(main) as TodayFragment).onOptionsItemSelected(RoboMenuItem(R.id.time_log))
        AppLauncher.idle()
        assertEquals(R.id.time_log_fragment, AppLauncher.destination(main))
        val list = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.rv_time_log)
        assertTrue(waitUntil { row(list, 0) != null && texts(list).contains("Write the report") })
    }

    @Test
    fun j62MorningThoughtsAnswersBecomeADiaryEntry() {
        signedIn()
        val main = AppLauncher.launch().get()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        // The morning routine button opens the question screen.
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as MorningThoughtsFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
        // Only the first question is answered.
        row(list, 0)!!.findViewById<EditText>(R.id.et_answer_1).setText("A quiet morning")

        screen.requireView().findViewById<android.view.View>(R.id.btn_next).performClick()
        AppLauncher.idle()

        // Next must lead on to planning the day.
        assertEquals(R.id.planMyDayFragment, AppLauncher.destination(main))
        assertTrue(waitUntil { diaries().any { it.messageSubject?.startsWith("Morning Thoughts") == true } })
        // The answer is kept on the account's question it answers, and the diary entry has both.
        val answered = questions().single { it.value == "A quiet morning" }
        assertEquals("morning_thoughts", answered.type)
        // The diary body must hold the question, a newline and the answer.
        assertTrue(diaries().single().messageBody!!.contains("${answered.question}\nA quiet morning"))
    }

    @Test
    fun j64EveningReflectionsAreSavedAsADiaryEntry() {
        signedIn()
        val main = AppLauncher.launch().get()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_evening_routine_container).performClick()
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as DailyReflectionsFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
        row(list, 0)!!.findViewById<EditText>(R.id.et_answer_1).setText("Finished the report")

        screen.requireView().findViewById<android.view.View>(R.id.btn_next).performClick()
        AppLauncher.idle()

        // Next from the evening questions must lead to the time log.
        assertEquals(R.id.time_log_fragment, AppLauncher.destination(main))
        assertTrue(waitUntil { diaries().any { it.messageSubject?.startsWith("Reflections") == true } })
        val answered = questions().single { it.value == "Finished the report" }
        // Evening answers are typed with a reflections_ prefix, unlike the morning ones.
        assertTrue(answered.type!!.startsWith("reflections_"))
        assertTrue(diaries().single().messageBody!!.contains("${answered.question}\nFinished the report"))
    }

    @Test
    fun j65AQuestionAddedToMorningThoughtsIsKeptAndABlankOneIgnored() {
        signedIn()
        val main = AppLauncher.launch().get()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        AppLauncher.idle()
        var screen = AppLauncher.shown(main)
        screen.requireView().findViewById<android.view.View>(R.id.btn_add_question).performClick()
        AppLauncher.idle()
        assertEquals(R.id.questionDetailsFragment, AppLauncher.destination(main))

        var details = AppLauncher.shown(main) as QuestionDetailsFragment
        // The text is only spaces, so Done must return to the question list.
        details.requireView().findViewById<EditText>(R.id.et_value).setText("   ")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(R.id.morningThoughtsFragment, AppLauncher.destination(main))

        screen = AppLauncher.shown(main)
        screen.requireView().findViewById<android.view.View>(R.id.btn_add_question).performClick()
        AppLauncher.idle()
        details = AppLauncher.shown(main) as QuestionDetailsFragment
        details.requireView().findViewById<EditText>(R.id.et_value).setText("Who can I help today?")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()

        assertTrue(waitUntil { questions().any { it.type == "morning_thoughts_manual" } })
        // single also proves there is only one manual question, so the blank one above was not
        // saved.
        val saved = questions().single { it.type == "morning_thoughts_manual" }
        assertEquals("morning_thoughts_manual", saved.type)
        assertEquals("Who can I help today?", saved.question)
        // The list on the returned screen must show at least one row.
        val list = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
    }

    /** A question typed on the add-question screen is saved with the toolbar's Done, shown also after the user leaves the app and comes back. */
    @Test
    fun aQuestionTypedIsSavedWithTheToolbarsDoneAfterLeavingAndComingBack() {
        signedIn()
        val controller = AppLauncher.launch()
        val main = controller.get()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        AppLauncher.idle()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_add_question).performClick()
        AppLauncher.idle()
        AppLauncher.shown(main).requireView().findViewById<EditText>(R.id.et_value).setText("Who can I help today?")
        AppLauncher.idle()
        // The app is left and brought back with the question typed but not yet saved.
        controller.pause().stop()
        AppLauncher.idle()
        controller.start().resume()
        AppLauncher.idle()

        val bar = main.getAppBarRightView()
        // The right side of the app bar must hold exactly one Done item, and each child there is
        // cast to TextView.
        val done = (0 until bar.childCount).map { bar.getChildAt(it) }.single { (it as TextView).text == "Done" }
        assertTrue("Done shown", done.isShown)
        done.performClick()
        AppLauncher.idle()

        // Waits for the save, then checks its type and that the app went back to the question
        // list.
        assertTrue(waitUntil { questions().any { it.question == "Who can I help today?" } })
        assertEquals("morning_thoughts_manual", questions().single { it.question == "Who can I help today?" }.type)
        assertEquals(R.id.morningThoughtsFragment, AppLauncher.destination(main))
    }
}
