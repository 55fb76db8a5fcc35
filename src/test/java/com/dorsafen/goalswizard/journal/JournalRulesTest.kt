/*
 * Robolectric tests that save diary entries or notes, open the Journal tab through the
 * JournalSupport helpers, and poll the list adapters until their item counts reach the expected
 * values. The database is emptied before each test. The saving helpers sign in first, on the Free
 * plan unless an account is already current, so a Premium test must sign in on Premium before it
 * saves anything. The tests cover the Free plan's limits, case-blind search and the display
 * options that narrow the diary list.
 */
package com.dorsafen.goalswizard.journal

import android.widget.SearchView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.journal.JournalSupport.click
import com.dorsafen.goalswizard.journal.JournalSupport.dialogMessage
import com.dorsafen.goalswizard.journal.JournalSupport.laidOut
import com.dorsafen.goalswizard.journal.JournalSupport.menu
import com.dorsafen.goalswizard.journal.JournalSupport.openJournal
import com.dorsafen.goalswizard.journal.JournalSupport.page
import com.dorsafen.goalswizard.journal.JournalSupport.signedIn
import com.dorsafen.goalswizard.journal.JournalSupport.tab
import com.dorsafen.goalswizard.journal.JournalSupport.today
import com.dorsafen.goalswizard.journal.JournalSupport.waitFor
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The journal's Free-plan limits and its list filters. */
@RunWith(RobolectricTestRunner::class)
class JournalRulesTest {

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /** A diary entry on day 1..28 of January 2025 (each day its own group in the list). */
    private fun saveDiary(subject: String, day: Int, goalId: Long = 0) = signedIn().let { runBlocking {
        Diary().apply {
            // The date is built as MM/dd/yyyy, the same pattern as JournalSupport.today, so day 3
            // gives "01/03/2025".
            messageSubject = subject; messageBody = "body"; messageDate = "01/%02d/2025".format(day); messageTime = "9:00 AM"
            // A nonzero goalId marks the entry that the Goal diaries option later hides.
            this.goalId = goalId
        }.save().await()
    } }

    private fun saveNotes(count: Int) = signedIn().let { runBlocking {
        // The value returned by saving the category becomes each note's noteTypeId.
        val category = NoteType().apply { name = "Ideas" }.save().await()
        repeat(count) { Note().apply { value = "Note $it"; date = today; noteTypeId = category }.save().await() }
    } }

    @Test
    fun freePlanListsOnlyThreeDiaryEntries() {
        (1..5).forEach { saveDiary("Day $it", it) }
        val main = openJournal()
        // Five days are saved but the Free plan lists three; waitFor gives up after 100 polls,
        // about three seconds of sleeping.
        waitFor("the Free plan's three days") { page(main, 0).adapter?.itemCount == 3 }
    }

    @Test
    fun premiumListsEveryDiaryEntry() {
        // This must come before saveDiary, because signedIn only signs in when no account is
        // current, and saveDiary's own call would otherwise sign in on Free.
        signedIn(Account.Plan.Premium)
        (1..5).forEach { saveDiary("Day $it", it) }
        val main = openJournal(Account.Plan.Premium)
        waitFor("all five days") { page(main, 0).adapter?.itemCount == 5 }
    }

    @Test
    fun freePlanEleventhNoteMeetsTheUpgradePrompt() {
        saveNotes(10)
        val main = openJournal()
        // Page 1 holds the notes; tab waits until the notes' view model knows its filter before
        // selecting it.
        tab(main, 1)
        waitFor("ten notes listed") { page(main, 1).adapter?.itemCount == 10 }
        // With ten notes already stored, plus keeps the user on the Journal tab and shows the
        // limit dialog instead.
        click(main, R.id.plus_button)
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        // The message is passed as the assertion text, so a failure shows what the dialog said.
        assertTrue(dialogMessage(), dialogMessage().startsWith("The Free plan keeps 10 notes."))
    }

    @Test
    fun searchKeepsTheEntriesThatMatchWhateverTheCase() {
        saveDiary("A walk by the river", 1)
        saveDiary("A swim", 2)
        val main = openJournal()
        val list = page(main, 0)
        waitFor("both days") { list.adapter?.itemCount == 2 }
        // The query is not submitted; typing it is enough to filter, and "RIVER" still matches the
        // lowercase subject.
        AppLauncher.shown(main).requireView().findViewById<SearchView>(R.id.journal_search_view).setQuery("RIVER", false)
        waitFor("one day left") { list.adapter?.itemCount == 1 }
        // The list is laid out so that its rows exist as child views whose texts can be read.
        val shown = AppLauncher.texts(laidOut(list))
        assertTrue(shown.toString(), shown.any { it.contains("A walk by the river") })
        assertFalse(shown.any { it.contains("A swim") })
    }

    @Test
    fun untickingGoalDiariesTakesThemOutOfTheJournal() {
        saveDiary("My own day", 1)
        saveDiary("Goal progress", 2, goalId = 7)
        val main = openJournal()
        val list = page(main, 0)
        waitFor("both days") { list.adapter?.itemCount == 2 }
        menu(main, R.id.display_options_diary)
        // single() fails unless exactly one display-options dialog is open.
        val options = main.supportFragmentManager.fragments.filterIsInstance<DisplayOptionsDialogFragment>().single()
        val rows = laidOut(options.requireView().findViewById(R.id.rv_display_options))
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { row -> AppLauncher.texts(row).contains("Goal diaries") }.performClick()
        waitFor("the goal's day gone") { list.adapter?.itemCount == 1 }
        assertFalse(AppLauncher.texts(laidOut(list)).any { it.contains("Goal progress") })
    }
}
