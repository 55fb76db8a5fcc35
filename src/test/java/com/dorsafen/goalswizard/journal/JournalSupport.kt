package com.dorsafen.goalswizard.journal

import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.journal.notes.NoteListViewModel
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** What the journal tests do on the Journal tab, as a user does it. */
object JournalSupport {

    val today: String get() = Date().toStringFormat("MM/dd/yyyy")

    /** Idles the main looper until the condition holds (database work runs on other threads). */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(100) {
            AppLauncher.idle()
            if (condition()) return
            Thread.sleep(30)
        }
        throw AssertionError("never happened: $what")
    }

    /** Signed in, once a test: its first stored entry or the tab signs in (on the Free plan unless asked). */
    fun signedIn(plan: Account.Plan = Account.Plan.Free) {
        if (Account.currentAccount() == null) AppLauncher.signIn(plan)
    }

    fun openJournal(plan: Account.Plan = Account.Plan.Free): MainActivity {
        signedIn(plan)
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_journal
        AppLauncher.idle()
        return main
    }

    fun tab(main: MainActivity, position: Int) {
        // The notes' page is built (its filter known) before the user turns to it.
        if (position == 1) waitFor("the notes built") { ViewModelProvider(main)[NoteListViewModel::class.java].isFilteredLiveData.value != null }
        val shown = AppLauncher.shown(main)
        shown.requireView().findViewById<com.google.android.material.tabs.TabLayout>(R.id.journal_tab_layout).getTabAt(position)!!.select()
        AppLauncher.idle()
    }

    /** On the note editor, opens the categories and picks the only one. */
    fun pickTheCategory(main: MainActivity) {
        click(main, R.id.edit_note_cat_container)
        val categories = laidOut(AppLauncher.shown(main).requireView().findViewById(R.id.category_rv))
        waitFor("the categories") { laidOut(categories).childCount == 1 }
        categories.getChildAt(0).performClick()
        AppLauncher.idle()
    }

    /** The journal page (0 diary, 1 notes, 2 lists). */
    fun pageFragment(main: MainActivity, position: Int): Fragment {
        val pager = AppLauncher.shown(main).requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.journal_view_pager)
        return (pager.adapter as androidx.fragment.app.FragmentStatePagerAdapter).instantiateItem(pager, position) as Fragment
    }

    /** The list of a journal page. */
    fun page(main: MainActivity, position: Int): RecyclerView =
        pageFragment(main, position).requireView().findViewById(R.id.rv_journals)

    /** The list laid out, so that its rows exist as views. */
    fun laidOut(list: RecyclerView): RecyclerView = list.apply { measure(0, 0); layout(0, 0, 1000, 3000) }

    fun menu(main: MainActivity, id: Int) {
        AppLauncher.shown(main).onOptionsItemSelected(RoboMenuItem(id))
        AppLauncher.idle()
    }

    fun text(main: MainActivity, id: Int, value: String) {
        AppLauncher.shown(main).requireView().findViewById<EditText>(id).setText(value)
    }

    fun click(main: MainActivity, id: Int) {
        AppLauncher.shown(main).requireView().findViewById<View>(id).performClick()
        AppLauncher.idle()
    }

    fun diaries(): List<Diary> = runBlocking { Diary.get().await() }

    fun saveDiary(subject: String, tagIds: List<Long> = listOf()) = signedIn().let { runBlocking {
        Diary().apply { messageSubject = subject; messageBody = "body"; messageDate = today; messageTime = "9:00 AM"; this.tagIds = tagIds }.save().await()
    } }

    /** The dialog shown last, if it is still showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The message of the dialog shown last ("" when none shows). */
    fun dialogMessage(): String = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""
}
