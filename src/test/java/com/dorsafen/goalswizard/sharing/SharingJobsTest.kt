/*
 * Runs the sharing jobs end to end against the backend set up by BackendTestSupport. Each test
 * signs up a fresh Premium account with one confirmed collaborator and one goal, and can also save
 * that goal's shares. The tests then launch MainActivity and reach the share screen or the sharing
 * dashboard by navigating from the bottom bar, and they act on rows, dialogs and popups. Results
 * are checked by reading ShareObject and Collaborator rows back, and by the server's record of the
 * account, after waiting with idleUntil for the asynchronous work to settle. The helpers must run
 * in this order: premiumWithGoal first, shareWithBob where a test needs it, then launch, then the
 * openShare or openDashboard helpers.
 */
package com.dorsafen.goalswizard.sharing

import android.view.View.MeasureSpec
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.more.sharingdashboard.SharingDashboardFragment
import com.dorsafen.goalswizard.ui.main.shareobject.ContactFragment
import com.dorsafen.goalswizard.ui.main.shareobject.ShareFragment
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.AddNameDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.EditNameClickDialog
import com.dorsafen.goalswizard.wizard.BackendTestSupport
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.extensions.signUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** Sharing with collaborators (J98, J99, J100), signed in at the backend stand-in on the Premium plan. */
@RunWith(RobolectricTestRunner::class)
class SharingJobsTest : BackendTestSupport() {

    // The stand-in lives for the class: each test signs up its own account.
    private val me = "ann${System.nanoTime()}@mail.example"
    private val bob = "bob@mail.example"

    /** Waits on the main looper for work the screens hand to other threads. */

    /** A Premium account (only test code puts an account on a paid plan), a goal, and bob, who accepted an invite. */
    private fun premiumWithGoal(): Goal = runBlocking {
        // Creates the account that the shares are made from. The nanoTime suffix in the address
        // keeps each test's account distinct on the backend, which lives for the whole class.
        Account.signUp(me, "secret1", "device-a").await()
        // Moves the new account onto the Premium plan through the account manager, because the
        // sharing screens are tested only on that plan.
        DAL.getInstance().accountManager.update(Account.currentAccount()!!.apply { plan = Account.Plan.Premium })
        // Only a confirmed collaborator is offered in the share list, which is why the list is
        // expected to hold one row.
        Collaborator(email = bob, firstName = "Bob", status = "Confirmed").save().await()
        Goal(name = "Run a marathon", major = true).also { it.save().await() }
    }

    private fun shareWithBob(goal: Goal) = runBlocking {
        // Saves both sides of a share: the account as Owner and the collaborator as Share. The
        // dashboard tests rely on this pair.
        ShareObject(goal.objectId, "goal", me, "Owner").save().await()
        ShareObject(goal.objectId, "goal", bob, "Share").save().await()
    }

    /**
     * Collects every ShareObject of this goal. The tests compare its size and emails against what
     * they expect.
     */
    private fun shares(goal: Goal): List<ShareObject> = runBlocking {
        ShareObject.get().await().filter { it.modelType == "goal" && it.modelObjectId == goal.objectId }
    }

    /** The goals screen's share item: Premium opens the share screen with the goal's id, type and name. */
    private fun openShare(main: MainActivity, goal: Goal): ShareFragment {
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(
            R.id.action_goalsFragment_to_shareFragment,
            bundleOf("objectId" to goal.objectId, "objectType" to "goal", "objectName" to goal.name)
        )
        // Waits until the shown fragment is a ShareFragment and its collaborator list holds one
        // row. The safe calls keep the check false, rather than throwing, while the screen is
        // still being created.
        idleUntil { (AppLauncher.shown(main) as? ShareFragment)?.view?.findViewById<RecyclerView>(R.id.contact_collaborators_rv)?.adapter?.itemCount == 1 }
        return AppLauncher.shown(main) as ShareFragment
    }

    /** More ▸ "Sharing dashboard", as the More screen opens it for Premium: its list, once it shows bob, his "add" row and the goal. */
    private fun openDashboard(main: MainActivity): () -> RecyclerView {
        // Selects More first, so that the navigate call below starts from the destination that
        // owns the action.
        main.binding.navView.selectedItemId = R.id.navigation_more
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.moreFragment_to_dashboardTipsFragment)
        AppLauncher.idle()
        assertEquals(R.id.dashboard_fragment, AppLauncher.destination(main))
        // Returns a lambda instead of the list itself, so that each call finds the list in the
        // fragment's current view after any rebuild.
        val rows = { (AppLauncher.shown(main) as SharingDashboardFragment).requireView().findViewById<RecyclerView>(R.id.rv_sharing_dashboard) }
        // Three rows stand for the collaborator, his add row and the shared goal.
        idleUntil { rows().adapter?.itemCount == 3 }
        return rows
    }

    /** A goal shared with Bob, and the dashboard's name menu of his row opened. */
    private fun openNameMenu(): ActivityController<MainActivity> {
        premiumWithGoal().also(::shareWithBob)
        val controller = AppLauncher.launch()
        val rows = openDashboard(controller.get())
        // Without this layout pass the list has no child views, and the label lookup would find
        // nothing.
        rows().measure(0, 0); rows().layout(0, 0, 1000, 2000)
        // findViewById returns the first matching view, which is the name label of the first row.
        rows().findViewById<TextView>(R.id.label_sharing_dashboard_name).performClick()
        AppLauncher.idle()
        return controller
    }

    @Test
    fun theNameMenuOpenAcrossARecreationCloses() {
        // Hands over the dialog class to look for, the controller holding the opened menu, and the
        // destination expected after recreation.
        AppLauncher.recreateClosesThe(EditNameClickDialog::class.java, openNameMenu(), R.id.navigation_more)
    }

    @Test
    fun theAddNameDialogOpenAcrossARecreationCloses() {
        val controller = openNameMenu()
        // single() fails the test unless exactly one name menu is open.
        controller.get().supportFragmentManager.fragments.filterIsInstance<EditNameClickDialog>().single()
            .requireView().findViewById<android.view.View>(R.id.action_add_name).performClick()
        AppLauncher.idle()
        AppLauncher.recreateClosesThe(AddNameDialog::class.java, controller, R.id.navigation_more)
    }

    @Test
    fun j98ShareAGoalWithACollaborator() {
        val goal = premiumWithGoal()
        val main = AppLauncher.launch().get()
        val share = openShare(main, goal)
        val list = share.requireView().findViewById<RecyclerView>(R.id.contact_collaborators_rv)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).findViewById<CheckBox>(R.id.share_check).performClick()
        share.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // Waits for both share rows: the owner row and the collaborator's Share row.
        idleUntil { shares(goal).size == 2 }

        val byEmail = shares(goal).associate { it.email to it.type }
        assertEquals("Owner", byEmail[me])
        assertEquals("Share", byEmail[bob])
        idleUntil { AppLauncher.destination(main) == R.id.navigation_goals }
    }

    @Test
    fun j99InviteACollaboratorByEmail() {
        val goal = premiumWithGoal()
        val main = AppLauncher.launch().get()
        val share = openShare(main, goal)
        // Opens the contact screen for adding a collaborator.
        share.requireView().findViewById<android.view.View>(R.id.add_collaboration_cl).performClick()
        AppLauncher.idle()
        assertEquals(R.id.contactFragment, AppLauncher.destination(main))
        val contact = AppLauncher.shown(main) as ContactFragment
        contact.requireView().findViewById<TextView>(R.id.add_new_contact_et).text = "carol@mail.example"
        contact.requireView().findViewById<android.view.View>(R.id.add_new_contact_iv).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        idleUntil { AppLauncher.destination(main) == R.id.share_fragment }
        // The backend's account record must list the invited address as its only invite.
        assertEquals(listOf("carol@mail.example"), server.account(me)!!.collaboratorInvites)
        val carol = runBlocking { Collaborator.get().await() }.first { it.email == "carol@mail.example" }
        // An invited collaborator stays Pending until he accepts.
        assertEquals("Pending", carol.status)
        // Back on the share screen, the invite waits among the pending ones.
        idleUntil { (AppLauncher.shown(main) as ShareFragment).requireView().findViewById<RecyclerView>(R.id.contact_pending_collaborator_rv).adapter?.itemCount == 1 }
    }

    @Test
    fun addSharedRecordTicksOnlyWhatIsSharedWithThatPerson() {
        // The goal is shared with the collaborator here, so that the dashboard has his rows.
        val goal = premiumWithGoal().also(::shareWithBob)
        // The first to-do has the goal's number; it is shared with nobody.
        assertEquals(goal.objectId, runBlocking { Task(date = java.util.Date()).apply { name = "Call mom" }.save().await() })
        val main = AppLauncher.launch().get()
        val rows = openDashboard(main)
        rows().measure(0, 0); rows().layout(0, 0, 1000, 2000)
        // Row 1 is the collaborator's add row.
        rows().getChildAt(1).findViewById<android.view.View>(R.id.add_shared_container).performClick()
        AppLauncher.idle()
        // The Activities page: the to-do is offered, not ticked.
        val pager = AppLauncher.shown(main).requireView().findViewById<ViewPager2>(R.id.add_shared_view_pager)
        pager.setCurrentItem(1, false)
        fun lists(): List<Int?> {
            // ViewPager2 lays out its pages only at an exact size, so both specs are EXACTLY 1000
            // by 2000.
            pager.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY)); pager.layout(0, 0, 1000, 2000)
            // The pager's only child is its inner RecyclerView. Position 1 holds the Activities
            // page, and the lookup gives null until that page is bound.
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(1)?.itemView
            // Each count is null while its list has not been found yet, so the comparison below
            // keeps waiting.
            return listOf(R.id.selected_rv, R.id.unselected_rv).map { page?.findViewById<RecyclerView>(it)?.adapter?.itemCount }
        }
        // The expected pair is 0 selected and 1 unselected: the to-do is offered but not ticked,
        // because it is not shared with this person.
        idleUntil { lists() == listOf(0, 1) }
    }

    @Test
    fun j100SharingDashboardChangesAndRemovesAShare() {
        val goal = premiumWithGoal().also(::shareWithBob)
        val main = AppLauncher.launch().get()
        val rows = openDashboard(main)
        val list = rows()
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // Row 2 is the goal row, below the collaborator's row and his add row.
        val item = list.getChildAt(2)
        assertEquals("Run a marathon", item.findViewById<TextView>(R.id.sharing_dashboard_item_name).text.toString())

        // The item's status: collaborate instead of share.
        item.findViewById<TextView>(R.id.sharing_dashboard_status).performClick()
        // The status tap opens a popup window instead of a dialog, so the popup is reached through
        // the application shadow.
        shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.dialog_hint_collaborate_tv).performClick()
        idleUntil { shares(goal).any { it.email == bob && it.type == "Collaborate" } }

        // Unshare: bob's share goes, and with it the owner's, the last one left.
        idleUntil { rows().adapter?.itemCount == 3 }
        rows().measure(0, 0); rows().layout(0, 0, 1000, 2000)
        rows().getChildAt(2).findViewById<TextView>(R.id.sharing_dashboard_status).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<android.view.View>(R.id.dialog_hint_unshare_tv).performClick()
        idleUntil { shares(goal).isEmpty() }
        // Once no share of the goal is left, its row disappears and two rows remain.
        idleUntil { rows().adapter?.itemCount == 2 }
    }
}
