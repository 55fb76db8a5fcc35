/*
 * Runs journal tasks through MainActivity the way a user would. A test seeds diaries, tags or note
 * categories, either with JournalSupport or directly with a model's save().await() inside
 * runBlocking. It then opens the Journal tab and clicks, types and picks menu items. Assertions
 * check the navigation destination and the records read back with get().await(), with waitFor
 * polling until a described condition holds. The tests use page and tab 0 for diaries, 1 for notes
 * and 2 for lists.
 */
package com.dorsafen.goalswizard.journal

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.journal.JournalSupport.click
import com.dorsafen.goalswizard.journal.JournalSupport.diaries
import com.dorsafen.goalswizard.journal.JournalSupport.laidOut
import com.dorsafen.goalswizard.journal.JournalSupport.menu
import com.dorsafen.goalswizard.journal.JournalSupport.openJournal
import com.dorsafen.goalswizard.journal.JournalSupport.page
import com.dorsafen.goalswizard.journal.JournalSupport.pickTheCategory
import com.dorsafen.goalswizard.journal.JournalSupport.saveDiary
import com.dorsafen.goalswizard.journal.JournalSupport.signedIn
import com.dorsafen.goalswizard.journal.JournalSupport.tab
import com.dorsafen.goalswizard.journal.JournalSupport.text
import com.dorsafen.goalswizard.journal.JournalSupport.today
import com.dorsafen.goalswizard.journal.JournalSupport.waitFor
import com.dorsafen.goalswizard.more.Views
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.google.android.material.shape.MaterialShapeDrawable
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The journal (J70-J81), reached from the Journal tab as a user does. */
@RunWith(RobolectricTestRunner::class)
class JournalJobsTest {

    /**
     * Only the database is emptied here. Tests that need an account call signedIn, or rely on
     * openJournal, which takes the plan.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    @Test
    fun j70JournalTabShowsTheDiaryGroupedByDay() {
        saveDiary("A walk")
        saveDiary("A swim")
        val main = openJournal()
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        assertEquals("JournalFragment", AppLauncher.shown(main).javaClass.simpleName)
        // Both entries are dated today, so they form one day group: the adapter holds 1 item, not
        // 2.
        waitFor("the day's group") { page(main, 0).adapter?.itemCount == 1 }
    }

    @Test
    fun j71WriteADiaryEntry() {
        val main = openJournal()
        // With no entries yet, the empty-state prompt is what opens the add screen.
        click(main, R.id.tap_to_add_diary_tv)
        assertEquals(R.id.addDiaryFragment, AppLauncher.destination(main))
        text(main, R.id.add_diary_title_iv, "First day")
        text(main, R.id.add_diary_note_iv, "It went well")
        menu(main, R.id.save)
        waitFor("the entry saved") { diaries().any { it.messageSubject == "First day" && it.messageBody == "It went well" } }
        waitFor("back on the journal") { AppLauncher.destination(main) == R.id.navigation_journal }
        // single also requires that exactly one diary was stored.
        assertEquals(today, diaries().single().messageDate)
    }

    @Test
    fun theDiaryStillShowsAfterTheAddScreen() {
        saveDiary("A walk")
        val main = openJournal()
        click(main, R.id.plus_button)
        assertEquals(R.id.addDiaryFragment, AppLauncher.destination(main))
        main.onBackPressed()
        // Lets the back navigation finish before the shown fragment is queried.
        AppLauncher.idle()
        // The journal's list must be populated again after returning, still holding the one day
        // group.
        waitFor("the diary shown again") { AppLauncher.shown(main).view?.findViewById<RecyclerView>(R.id.rv_journals)?.adapter?.itemCount == 1 }
    }

    @Test
    fun j71PremiumWritesAFourthEntry() {
        // The Premium account is signed in before seeding, so the three entries belong to it. The
        // journal is then opened on the same plan.
        signedIn(Account.Plan.Premium)
        repeat(3) { saveDiary("Entry $it") }
        val main = openJournal(Account.Plan.Premium)
        // Three entries from the same day make one group.
        waitFor("three entries loaded") { page(main, 0).adapter?.itemCount == 1 }
        click(main, R.id.plus_button)
        // On Premium, three saved entries do not stop the add screen from opening.
        assertEquals(R.id.addDiaryFragment, AppLauncher.destination(main))
    }

    @Test
    fun j72OpenAndDeleteADiaryEntry() {
        saveDiary("To delete")
        val main = openJournal()
        val list = page(main, 0)
        waitFor("the entry listed") { list.adapter?.itemCount == 1 }
        // Measuring and laying the list out at a fixed size makes it create row views. Without
        // that, findViewById finds no row to click.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewById<View>(R.id.diary_sub_container_ll).performClick()
        AppLauncher.idle()
        assertEquals(R.id.diaryDetailFragment, AppLauncher.destination(main))
        val diary = diaries().single()
        val detail = AppLauncher.shown(main)
        val adapter = detail.requireView().findViewById<RecyclerView>(R.id.diary_detail_rv).adapter!!
        waitFor("the detail list") { adapter.itemCount == 1 }
        // Reads the adapter's private onClickListener by reflection and calls onDeleteClick with
        // the diary's id, as the delete control would. The lookup uses java.lang.Long because the
        // parameter is a boxed Long. Renaming either member breaks this test at run time, not at
        // compile time.
        val listener = adapter.javaClass.getDeclaredField("onClickListener").apply { isAccessible = true }.get(adapter)
        listener.javaClass.getMethod("onDeleteClick", java.lang.Long::class.java).invoke(listener, diary.objectId)
        waitFor("the entry deleted") { diaries().isEmpty() }
    }

    /** An entry without pictures opens in the editor without a crash (which a device would die of), and saves the change. */
    @Test
    fun j72EditADiaryEntryFromItsDetail() {
        val crashes = mutableListOf<Throwable>()
        // Uncaught exceptions on the test thread are collected instead of stopping the test, so a
        // crash during the edit flow fails the final assertion.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes.add(e) }
        signedIn()
        // The awaited save returns the tag's id, which is what tagIds holds.
        val tag = runBlocking { Tag().apply { name = "Outdoors" }.save().await() }
        saveDiary("A walk", listOf(tag))
        val main = openJournal()
        val list = page(main, 0)
        waitFor("the entry listed") { list.adapter?.itemCount == 1 }
        laidOut(list).findViewById<View>(R.id.diary_sub_container_ll).performClick()
        AppLauncher.idle()
        val detail = AppLauncher.shown(main).requireView().findViewById<RecyclerView>(R.id.diary_detail_rv)
        waitFor("the detail row") { laidOut(detail).findViewById<View>(R.id.diary_detail_more_btn) != null }
        detail.findViewById<View>(R.id.diary_detail_more_btn).performClick()
        // Robolectric's latestPopupWindow is the actions popup the more button just opened.
        shadowOf(AppLauncher.context as Application).latestPopupWindow.contentView.findViewById<View>(R.id.dialog_hint_edit_tv).performClick()
        AppLauncher.idle()
        assertEquals(R.id.addDiaryFragment, AppLauncher.destination(main))
        waitFor("the entry shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("A walk") }
        text(main, R.id.add_diary_title_iv, "A long walk")
        menu(main, R.id.save)
        waitFor("the entry changed") { diaries().single().messageSubject == "A long walk" }
        // Saving the edited title must keep the entry's tag.
        assertEquals(listOf(tag), diaries().single().tagIds)
        // The handler is removed before asserting, so later tests on this thread do not collect
        // into this list.
        Thread.currentThread().uncaughtExceptionHandler = null
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun j73WriteANote() {
        val main = openJournal()
        // A note category is stored first; aNoteWithoutACategoryIsNotSaved shows that Save asks
        // for one when none is picked.
        runBlocking { NoteType().apply { name = "Garden" }.save().await() }
        tab(main, 1)
        click(main, R.id.plus_button)
        assertEquals(R.id.editNoteFragment, AppLauncher.destination(main))
        text(main, R.id.edit_note_et, "Buy seeds")
        pickTheCategory(main)
        assertEquals(R.id.editNoteFragment, AppLauncher.destination(main))
        // Save shows on the bar, in a colour other than the bar's.
        val save = Views.withText(main.getAppBarRightView(), main.getString(R.string.menu_save))!!
        // The text colour is compared with the bar's default fill colour.
        assertNotEquals((main.getAppBarView()!!.background as MaterialShapeDrawable).fillColor!!.defaultColor, save.currentTextColor)
        save.performClick()
        waitFor("the note saved") { runBlocking { Note.get().await() }.any { it.value == "Buy seeds" } }
    }

    /** With Dark chosen in More > Theme, the note editor's date, time, category and text are light on the dark page. */
    @Test
    fun theNoteEditorIsReadableInTheDarkTheme() {
        signedIn()
        val first = AppLauncher.launch().get()
        first.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        // Opens the Theme setting from the More tab.
        Views.tap(first.window.decorView, first.getString(R.string.theme))
        // AppCompat still lists the activities of earlier tests in this process; a night-mode change would recreate them too.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.let { field ->
            (field.get(null) as MutableCollection<*>).removeIf { (it as java.lang.ref.WeakReference<*>).get() !== first.delegate }
        }
        // The night mode is static: the next tests of this process start in the mode they had.
        val before = AppCompatDelegate.getDefaultNightMode()
        // try/finally restores the earlier night mode even when an assertion fails.
        try {
            Views.tap(first.window.decorView, "Dark")
            val main = openJournal()
            tab(main, 1)
            click(main, R.id.plus_button)
            // The page colour comes from the decor view's ColorDrawable background.
            val page = (main.window.decorView.background as ColorDrawable).color
            for (id in listOf(R.id.add_note_date_tv, R.id.add_note_time_tv, R.id.edit_note_cat_name_tv, R.id.edit_note_et)) {
                // ColorUtils.calculateContrast needs an opaque background colour. Each of the four
                // views must beat a ratio of 4.5.
                assertTrue(ColorUtils.calculateContrast(main.findViewById<TextView>(id).currentTextColor, page) > 4.5)
            }
        } finally {
            AppCompatDelegate.setDefaultNightMode(before)
        }
    }

    @Test
    fun j78AListItemWithNoNameIsNotSaved() {
        val main = openJournal()
        tab(main, 2)
        // The list-item editor is reached through its navigation action, not through a tap.
        androidx.navigation.Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.journalFragment_to_editListsItemFragment)
        AppLauncher.idle()
        assertEquals(R.id.editListsItemFragment, AppLauncher.destination(main))
        // Save is pressed with the name left empty.
        menu(main, R.id.save)
        waitFor("the screen closed") { AppLauncher.destination(main) == R.id.navigation_journal }
        // The screen closes, but no list item may be stored.
        assertTrue(runBlocking { SWListItem.get().await() }.isEmpty())
    }

    @Test
    fun j80MidDayCheckInGoesOnToTheMoodMeter() {
        val main = openJournal()
        menu(main, R.id.display_option_check_in)
        assertEquals(R.id.midDayCheckInFragment, AppLauncher.destination(main))
        // The account's questions (its first sync brings them); an answer is kept.
        val list = main.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.daily_reflections_rv)
        waitFor("the questions") { list.childCount > 0 && AppLauncher.texts(list.getChildAt(0)).contains("How is my day going so far?") }
        // The answer is typed straight into the first question's first field.
        list.getChildAt(0).findViewById<android.widget.EditText>(R.id.tv_answer_1).setText("Calm")
        // The question that asks for three things (key "50") shows three answer fields.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById<View>(R.id.tv_answer_3).visibility)
        // Next moves on to the mood meter, and the typed answer is stored with type "midday".
        click(main, R.id.check_in_next_btn)
        assertEquals(R.id.moodMeterFragment, AppLauncher.destination(main))
        waitFor("the answer") { runBlocking { QuestionAnswer.get().await() }.any { it.type == "midday" && it.value == "Calm" } }
    }

    @Test
    fun j81RecordAMoodAndSeeTheHistory() {
        val main = openJournal()
        menu(main, R.id.display_options_mood_meter)
        assertEquals(R.id.moodMeterFragment, AppLauncher.destination(main))
        // The slider is set directly to 9, and that value must come back as happyOrSad.
        AppLauncher.shown(main).requireView().findViewById<android.widget.SeekBar>(R.id.mood_happy_or_sad_sb).progress = 9
        click(main, R.id.mood_meter_save_btn)
        waitFor("the mood history") { AppLauncher.destination(main) == R.id.my_mood_fragment }
        val meter = runBlocking { EmotionsMeter.get().await() }.single()
        assertEquals(9, meter.happyOrSad)
        assertEquals(today, meter.date)
        // Saving a mood also writes a diary entry with the subject "My Mood".
        assertTrue(diaries().any { it.messageSubject == "My Mood" })
    }
}
