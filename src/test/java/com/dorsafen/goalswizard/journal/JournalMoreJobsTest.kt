/*
 * Tests notes, lists and the Free plan's limits from the Journal tab, on the same harness as
 * JournalJobsTest. Private helpers seed notes and lists, open a row's actions, confirm a dialog,
 * and read the text handed to the share chooser. noteAction goes through the notes tab and the
 * first row's popup window. listAction goes through the lists tab, a simulated left swipe, a popup
 * menu and a context-menu dialog. A blocked action is recognised by staying on navigation_journal
 * with an upgrade message.
 */
package com.dorsafen.goalswizard.journal

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.journal.JournalSupport.click
import com.dorsafen.goalswizard.journal.JournalSupport.dialog
import com.dorsafen.goalswizard.journal.JournalSupport.dialogMessage
import com.dorsafen.goalswizard.journal.JournalSupport.laidOut
import com.dorsafen.goalswizard.journal.JournalSupport.menu
import com.dorsafen.goalswizard.journal.JournalSupport.openJournal
import com.dorsafen.goalswizard.journal.JournalSupport.page
import com.dorsafen.goalswizard.journal.JournalSupport.pageFragment
import com.dorsafen.goalswizard.journal.JournalSupport.pickTheCategory
import com.dorsafen.goalswizard.journal.JournalSupport.signedIn
import com.dorsafen.goalswizard.journal.JournalSupport.saveDiary
import com.dorsafen.goalswizard.journal.JournalSupport.tab
import com.dorsafen.goalswizard.journal.JournalSupport.text
import com.dorsafen.goalswizard.journal.JournalSupport.today
import com.dorsafen.goalswizard.journal.JournalSupport.waitFor
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.SWListItem
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/** Journal jobs J74-J79 and the Free plan's diary limit, from the Journal tab as a user does them. */
@RunWith(RobolectricTestRunner::class)
class JournalMoreJobsTest {

    /**
     * Only the database is emptied; the seeding helpers sign in themselves.
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * Both readers block on the full stored collection of their model.
     */
    private fun notes() = runBlocking { Note.get().await() }
    private fun lists() = runBlocking { SWList.get().await() }

    /** A note in a category of its own (the notes list shows a note under its category). */
    private fun saveNote(value: String, tagIds: List<Long> = listOf()) = signedIn().let { runBlocking {
        val category = NoteType().apply { name = "Ideas" }.save().await()
        Note().apply { this.value = value; date = today; noteTypeId = category; this.tagIds = tagIds }.save().await()
    } }

    /**
     * Signs in, stores the list with a fixed colour, links each item to it through listId, and
     * returns the list's id.
     */
    private fun saveList(name: String, vararg items: String) = signedIn().let { runBlocking {
        val id = SWList(name, "#E74C3C").save().await()
        items.forEach { SWListItem().apply { listId = id; this.name = it }.save().await() }
        id
    } }

    /** Opens the actions popup of the first note row and taps the action with this id. */
    private fun noteAction(main: MainActivity, id: Int) {
        tab(main, 1)
        val list = page(main, 1)
        // The wait requires exactly one item in the notes adapter, and laidOut gives the rows
        // views so the first row's more button can be found.
        waitFor("the note listed") { list.adapter?.itemCount == 1 }
        laidOut(list).findViewById<View>(R.id.journal_note_more_iv).performClick()
        AppLauncher.idle()
        // Robolectric's latestPopupWindow is the popup opened by the more button. The action is
        // tapped inside it.
        shadowOf(AppLauncher.context as android.app.Application).latestPopupWindow.contentView.findViewById<View>(id).performClick()
        AppLauncher.idle()
    }

    /** Swipes the first list row, opens "more" and taps the context action with this id. */
    private fun listAction(main: MainActivity, id: Int) {
        tab(main, 2)
        val list = page(main, 2)
        waitFor("the list listed") { (list.adapter?.itemCount ?: 0) > 0 }
        laidOut(list)
        // Reads the page fragment's private recyclerViewSwipeMenu by reflection and calls onSwiped
        // for the first row with LEFT, as a finished left swipe would. The popup menu this opens
        // is taken from Robolectric, and its "more" item is fired through the menu's listener.
        val swipe = pageFragment(main, 2).javaClass.getDeclaredField("recyclerViewSwipeMenu").apply { isAccessible = true }
            .get(pageFragment(main, 2)) as RecyclerViewSwipeMenu
        swipe.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.more_lists))
        AppLauncher.idle()
        // The "more" item opens a dialog fragment under this tag; each action sits in a row whose
        // textView takes the click.
        val contextMenu = main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
        contextMenu.requireView().findViewById<View>(id).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    private fun confirm() {
        (dialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppLauncher.idle()
    }

    /** The text the send/print "text only" choice hands to the share sheet. */
    private fun sentText(main: MainActivity): String {
        // nextStartedActivity takes the next recorded start off Robolectric's queue, which must be
        // a chooser.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The text sits in the chooser's wrapped EXTRA_INTENT as EXTRA_TEXT. The single-argument
        // getParcelableExtra is deprecated on newer API levels.
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun freePlanFourthDiaryEntryMeetsTheUpgradePrompt() {
        repeat(3) { saveDiary("Entry $it") }
        val main = openJournal()
        // Three entries from the same day make one group.
        waitFor("three entries loaded") { page(main, 0).adapter?.itemCount == 1 }
        click(main, R.id.plus_button)
        // Staying on the journal shows the add screen was not opened for a fourth entry.
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        assertTrue(dialogMessage(), dialogMessage().startsWith("The Free plan keeps 3 journal entries."))
    }

    @Test
    fun j74WriteANoteInANewCategory() {
        val main = openJournal()
        tab(main, 1)
        click(main, R.id.plus_button)
        text(main, R.id.edit_note_et, "Plant tomatoes")
        click(main, R.id.edit_note_cat_container)
        assertEquals(R.id.noteCategoriesFragment, AppLauncher.destination(main))
        text(main, R.id.set_category_et, "Garden")
        click(main, R.id.add_category_iv)
        waitFor("back on the note") { AppLauncher.destination(main) == R.id.editNoteFragment }
        menu(main, R.id.save)
        waitFor("the note saved") { notes().any { it.value == "Plant tomatoes" } }
        val garden = runBlocking { NoteType.get().await() }.single { it.name == "Garden" }
        assertEquals(garden.objectId, notes().single().noteTypeId)
    }

    @Test
    fun aNoteWithoutACategoryIsNotSaved() {
        val main = openJournal()
        tab(main, 1)
        click(main, R.id.plus_button)
        text(main, R.id.edit_note_et, "No home")
        menu(main, R.id.save)
        assertEquals("Please select a note category before continuing", dialogMessage())
        // Confirming the message leads to the category screen, and no note is stored.
        confirm()
        assertEquals(R.id.noteCategoriesFragment, AppLauncher.destination(main))
        assertTrue(notes().isEmpty())
    }

    @Test
    fun j74ABlankCategoryNameCreatesNothing() {
        val main = openJournal()
        tab(main, 1)
        click(main, R.id.plus_button)
        click(main, R.id.edit_note_cat_container)
        // A name of spaces only must create no category, though the screen still returns to the
        // note.
        text(main, R.id.set_category_et, "   ")
        click(main, R.id.add_category_iv)
        waitFor("back on the note") { AppLauncher.destination(main) == R.id.editNoteFragment }
        assertTrue(runBlocking { NoteType.get().await() }.isEmpty())
    }

    @Test
    fun j75TurnANoteIntoATodo() {
        saveNote("Call the plumber")
        val main = openJournal()
        noteAction(main, R.id.dialog_hint_add_todo_tv)
        // The note's text becomes the name of a new Task.
        waitFor("the to-do") { runBlocking { Task.get().await() }.any { it.name == "Call the plumber" } }
    }

    @Test
    fun j75EditANoteFromItsActions() {
        saveNote("Buy milk")
        val main = openJournal()
        noteAction(main, R.id.dialog_hint_edit_tv)
        assertEquals(R.id.editNoteFragment, AppLauncher.destination(main))
        waitFor("the note shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Buy milk") }
        text(main, R.id.edit_note_et, "Buy oat milk")
        menu(main, R.id.save)
        waitFor("the note changed") { notes().single().value == "Buy oat milk" }
    }

    /** A note keeps its tags through two edits, and a new note written next does not take them. */
    @Test
    fun j75ANotesTagsStayWithThatNote() {
        signedIn()
        val tag = runBlocking { Tag().apply { name = "Outdoors" }.save().await() }
        saveNote("Buy milk", listOf(tag))
        val main = openJournal()
        // Each of the two passes opens the note, saves it unchanged and checks that the single
        // stored note still carries exactly the one tag.
        repeat(2) {
            noteAction(main, R.id.dialog_hint_edit_tv)
            waitFor("the note and its tag shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).containsAll(listOf("Buy milk", "Outdoors")) }
            menu(main, R.id.save)
            waitFor("back on the journal") { AppLauncher.destination(main) == R.id.navigation_journal }
            assertEquals(listOf(tag), notes().single().tagIds)
        }
        // The notes tab is still selected after noteAction, so plus opens a new note.
        click(main, R.id.plus_button)
        text(main, R.id.edit_note_et, "Buy bread")
        pickTheCategory(main)
        menu(main, R.id.save)
        waitFor("the new note saved") { notes().any { it.value == "Buy bread" } }
        // The new note must store an empty tag list, not the tag of the note edited before.
        assertEquals(emptyList<Long>(), notes().single { it.value == "Buy bread" }.tagIds)
    }

    /** A new note written after opening one starts with no category (Save asks for one). */
    @Test
    fun j75ANewNoteAfterAnotherStartsWithNoCategory() {
        saveNote("Buy milk")
        val main = openJournal()
        noteAction(main, R.id.dialog_hint_edit_tv)
        waitFor("the note's category shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Ideas") }
        // Leaves the editor through the back menu item without saving.
        menu(main, R.id.back)
        waitFor("back on the journal") { AppLauncher.destination(main) == R.id.navigation_journal }
        click(main, R.id.plus_button)
        assertEquals(R.id.editNoteFragment, AppLauncher.destination(main))
        // The category label must be empty, not "Ideas" from the note opened before.
        assertEquals("", main.findViewById<TextView>(R.id.edit_note_cat_name_tv).text.toString())
        text(main, R.id.edit_note_et, "Buy bread")
        menu(main, R.id.save)
        assertEquals("Please select a note category before continuing", dialogMessage())
    }

    @Test
    fun j75SharingANoteNeedsPremium() {
        saveNote("Private")
        val main = openJournal()
        noteAction(main, R.id.dialog_hint_share_tv)
        // saveNote signs in on the default plan, so sharing is refused and the journal stays
        // shown.
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        assertTrue(dialogMessage(), dialogMessage().startsWith("To share a note, please upgrade"))
    }

    @Test
    fun j75SendANoteAsText() {
        saveNote("Pack the tent")
        val main = openJournal()
        noteAction(main, R.id.dialog_hint_social_share_tv)
        assertTrue(sentText(main).contains("Pack the tent"))
    }

    @Test
    fun j77CreateAList() {
        val main = openJournal()
        tab(main, 2)
        click(main, R.id.plus_button)
        assertEquals(R.id.addListsFragment, AppLauncher.destination(main))
        text(main, R.id.add_list_title, "Groceries")
        menu(main, R.id.save)
        waitFor("the list saved") { lists().any { it.name == "Groceries" } }
        waitFor("back on the journal") { AppLauncher.destination(main) == R.id.navigation_journal }
    }

    @Test
    fun j77EditAList() {
        // The stored name differs from the one typed later, so the rename can be seen.
        saveList("Groceris")
        val main = openJournal()
        listAction(main, R.id.edit_lists)
        assertEquals(R.id.addListsFragment, AppLauncher.destination(main))
        waitFor("the name shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Groceris") }
        text(main, R.id.add_list_title, "Groceries")
        menu(main, R.id.save)
        waitFor("the list renamed") { lists().single().name == "Groceries" }
    }

    @Test
    fun j77DuplicateAListOnPremium() {
        signedIn(Account.Plan.Premium)
        saveList("Packing")
        val main = openJournal(Account.Plan.Premium)
        listAction(main, R.id.duplicate_lists)
        // Duplicate opens the list editor on the Premium plan, and saving it stores a second list
        // with the same name.
        assertEquals(R.id.addListsFragment, AppLauncher.destination(main))
        menu(main, R.id.save)
        waitFor("two lists") { lists().count { it.name == "Packing" } == 2 }
    }

    @Test
    fun j77DeleteAList() {
        // Both items are linked to the list, so deleting the list must also remove them.
        saveList("Old", "one", "two")
        val main = openJournal()
        listAction(main, R.id.edit_lists)
        waitFor("the name shown") { AppLauncher.texts(AppLauncher.shown(main).requireView()).contains("Old") }
        click(main, R.id.delete_list)
        confirm()
        waitFor("the list and its items gone") { lists().isEmpty() && runBlocking { SWListItem.get().await() }.isEmpty() }
    }

    @Test
    fun j79SharingAListNeedsPremium() {
        saveList("Trip")
        val main = openJournal()
        listAction(main, R.id.share_lists)
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        assertTrue(dialogMessage(), dialogMessage().startsWith("To share a list, please upgrade"))
    }

    @Test
    fun j79SendAListAsText() {
        saveList("Trip", "Tickets", "Passport")
        val main = openJournal()
        listAction(main, R.id.send_print_lists)
        val text = sentText(main)
        // The sent text must carry both item names.
        assertTrue(text, text.contains("Tickets") && text.contains("Passport"))
    }

    @Test
    fun freePlanSecondListMeetsTheUpgradePrompt() {
        // One stored list is enough for the plus button on the lists tab to be refused on the Free
        // plan.
        saveList("First")
        val main = openJournal()
        tab(main, 2)
        waitFor("the list listed") { (page(main, 2).adapter?.itemCount ?: 0) > 0 }
        click(main, R.id.plus_button)
        assertEquals(R.id.navigation_journal, AppLauncher.destination(main))
        assertTrue(dialogMessage(), dialogMessage().startsWith("The Free plan keeps 1 list."))
    }
}
