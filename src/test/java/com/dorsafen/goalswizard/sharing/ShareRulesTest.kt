/*
 * Drives the share screen for a goal through the real navigation graph on the Premium plan and
 * checks the ShareObject rows that it saves. Each test starts from an emptied database, signs in,
 * saves one confirmed collaborator and one goal, and then opens the share screen with the goal's
 * id, type and name as arguments. The tests then act on the fragment directly, through its menu
 * item, list rows and dialogs, and wait for the saved shares and the navigation destination to
 * change.
 */
package com.dorsafen.goalswizard.sharing

import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.AppLauncher.idleUntil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.shareobject.ShareFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The rules the share screen (J98) rests on: nobody picked keeps it open, and assigning asks first. */
@RunWith(RobolectricTestRunner::class)
class ShareRulesTest {

    private val bob = "bob@mail.example"

    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()


    /**
     * Builds the starting state of each test and returns the activity, the open share fragment and
     * the saved goal.
     */
    private fun shareScreen(): Triple<MainActivity, ShareFragment, Goal> {
        AppLauncher.signIn(Account.Plan.Premium)
        val goal = runBlocking {
            Collaborator(email = bob, firstName = "Bob", status = "Confirmed").save().await()
            Goal(name = "Learn Spanish", major = true).also { it.save().await() }
        }
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(
            R.id.action_goalsFragment_to_shareFragment,
            bundleOf("objectId" to goal.objectId, "objectType" to "goal", "objectName" to goal.name)
        )
        AppLauncher.idle()
        val share = AppLauncher.shown(main) as ShareFragment
        // Waits until the collaborator list holds exactly one row, the confirmed collaborator
        // saved above, so that the tests can use getChildAt(0).
        idleUntil { share.requireView().findViewById<RecyclerView>(R.id.contact_collaborators_rv).adapter?.itemCount == 1 }
        return Triple(main, share, goal)
    }

    /**
     * Reads back every ShareObject and keeps those that point at this goal. An empty list means
     * nothing was shared.
     */
    private fun shares(goal: Goal) = runBlocking {
        ShareObject.get().await().filter { it.modelType == "goal" && it.modelObjectId == goal.objectId }
    }

    @Test
    fun doneWithNobodyPickedStaysWithAToast() {
        val (main, share, goal) = shareScreen()
        // With no row ticked, Done should leave the screen open, show a toast and save nothing.
        share.onOptionsItemSelected(RoboMenuItem(R.id.done))
        idleUntil { ShadowToast.getTextOfLatestToast() == AppLauncher.context.getString(R.string.select_collaborator_to_share) }
        assertEquals(R.id.share_fragment, AppLauncher.destination(main))
        assertTrue(shares(goal).isEmpty())
    }

    @Test
    fun assigningAsksFirstThenHandsTheGoalOver() {
        val (main, share, goal) = shareScreen()
        val list = share.requireView().findViewById<RecyclerView>(R.id.contact_collaborators_rv)
        // Forces a layout pass so that the list has child rows to look up. A size of 0 in both
        // measure specs means the size is unspecified.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).findViewById<CheckBox>(R.id.share_check).performClick()
        AppLauncher.idle()
        // Lays the list out again after the tick, so that the row used next is the one bound after
        // the change.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.getChildAt(0).findViewById<TextView>(R.id.share_type).performClick()
        // Share, Collaborate, Assign: a goal can be assigned.
        val types = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(3, types.listView.adapter.count)
        // Position 2 is the third entry in the order Share, Collaborate, Assign, so this picks
        // Assign.
        types.listView.performItemClick(null, 2, 2)
        AppLauncher.idle()

        share.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // Waits for a new dialog with a positive button. The identity check against the type
        // dialog makes sure that this is the confirmation and not the list that is still latest.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE) != null && ShadowDialog.getLatestDialog() !== types }
        // Nothing is saved until the confirmation is accepted.
        assertTrue(shares(goal).isEmpty())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting saves two shares for the goal.
        idleUntil { shares(goal).size == 2 }
        val byEmail = shares(goal).associate { it.email to it.type }
        assertEquals("AssignerShare", byEmail["ann@example.com"])
        // After assigning, the collaborator becomes the goal's Owner and the other address holds
        // AssignerShare.
        assertEquals("Owner", byEmail[bob])
        idleUntil { AppLauncher.destination(main) == R.id.navigation_goals }
    }
}
