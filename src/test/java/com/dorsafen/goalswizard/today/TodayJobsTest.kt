package com.dorsafen.goalswizard.today

import android.view.View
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
import com.dorsafen.goalswizard.today.TodayTestSupport.row
import com.dorsafen.goalswizard.today.TodayTestSupport.waitUntil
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

    private fun diaries(): List<Diary> = runBlocking { Diary.get().await() }
    private fun questions(): List<QuestionAnswer> = runBlocking { QuestionAnswer.get().await() }

    private fun question(type: String, text: String) = runBlocking {
        QuestionAnswer(type, text).save().await()
    }

    private fun toDo(name: String, duration: Int = 0, secondsSpent: Double = 0.0): Task = runBlocking {
        Task(date = Date().removeTime(), isRecurring = false).apply {
            this.name = name
            this.duration = duration
            targetValue = secondsSpent
            objectId = save().await()
        }
    }

    private fun tasks(): List<Task> = runBlocking { Task.get().await() }

    private fun todayList(main: com.dorsafen.goalswizard.ui.main.MainActivity): RecyclerView {
        val list = (AppLauncher.shown(main) as TodayFragment).requireView().findViewById<RecyclerView>(R.id.rv_today)
        row(list, 0)
        return list
    }

    @Test
    fun j69TimeLogShowsTheDaysTimeSpent() {
        AppLauncher.signIn()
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
        AppLauncher.signIn()
        question("morning_thoughts", "What am I grateful for?")
        val main = AppLauncher.launch().get()
        assertEquals(R.id.navigation_today, AppLauncher.destination(main))
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as MorningThoughtsFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
        row(list, 0)!!.findViewById<EditText>(R.id.et_answer_1).setText("A quiet morning")

        screen.requireView().findViewById<android.view.View>(R.id.btn_next).performClick()
        AppLauncher.idle()

        assertEquals(R.id.planMyDayFragment, AppLauncher.destination(main))
        assertTrue(waitUntil { diaries().any { it.messageSubject?.startsWith("Morning Thoughts") == true } })
        val diary = diaries().single()
        assertTrue(diary.messageBody!!.contains("What am I grateful for?\nA quiet morning"))
        assertEquals("A quiet morning", questions().single().value)
    }

    @Test
    fun j64EveningReflectionsAreSavedAsADiaryEntry() {
        AppLauncher.signIn()
        question("reflections_manual", "What went well?")
        val main = AppLauncher.launch().get()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_evening_routine_container).performClick()
        AppLauncher.idle()
        val screen = AppLauncher.shown(main) as DailyReflectionsFragment
        val list = screen.requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
        row(list, 0)!!.findViewById<EditText>(R.id.et_answer_1).setText("Finished the report")

        screen.requireView().findViewById<android.view.View>(R.id.btn_next).performClick()
        AppLauncher.idle()

        assertEquals(R.id.time_log_fragment, AppLauncher.destination(main))
        assertTrue(waitUntil { diaries().any { it.messageSubject?.startsWith("Reflections") == true } })
        assertTrue(diaries().single().messageBody!!.contains("What went well?\nFinished the report"))
    }

    @Test
    fun j65AQuestionAddedToMorningThoughtsIsKeptAndABlankOneIgnored() {
        AppLauncher.signIn()
        val main = AppLauncher.launch().get()
        AppLauncher.shown(main).requireView().findViewById<View>(R.id.btn_morning_routine_container).performClick()
        AppLauncher.idle()
        var screen = AppLauncher.shown(main)
        screen.requireView().findViewById<android.view.View>(R.id.btn_add_question).performClick()
        AppLauncher.idle()
        assertEquals(R.id.questionDetailsFragment, AppLauncher.destination(main))

        var details = AppLauncher.shown(main) as QuestionDetailsFragment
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

        assertTrue(waitUntil { questions().isNotEmpty() })
        val saved = questions().single()
        assertEquals("morning_thoughts_manual", saved.type)
        assertEquals("Who can I help today?", saved.question)
        val list = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.rv_questions)
        assertTrue(waitUntil { row(list, 0) != null })
    }
}
