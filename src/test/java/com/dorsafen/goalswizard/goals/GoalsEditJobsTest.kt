/*
 * Robolectric tests that drive the Goals tab as a user would. Each test empties the database,
 * signs in on a plan, saves goals (and milestones, tasks, results or files) through the models,
 * launches MainActivity on the Goals tab, then taps rows, the row's options menu, dialog buttons
 * and the editor's toolbar items. Saves and screen updates finish asynchronously, so checks go
 * through waitFor, which idles the app until a condition holds or five seconds pass. The helpers
 * build on one another: row finds a laid-out row by its text, openContextMenu clicks that row's
 * options button, contextMenu clicks one of its items, and edit opens the editor and waits for the
 * goal to load.
 */
package com.dorsafen.goalswizard.goals

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.BottomListDialogFragment
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.goals.GoalsFragment
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsFragment
import com.dorsafen.goalswizard.ui.main.goals.goalcategory.EditGoalCategoryFragment
import com.dorsafen.goalswizard.ui.main.goals.milestone.MilestonesFragment
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

/** A goal's own jobs from the Goals tab's rows and their context menu (J23-J28), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class GoalsEditJobsTest {

    /**
     * Runs before every test so that goals, tasks, files and results left by earlier tests cannot
     * change counts such as goals().size or File.get().single().
     */
    @Before
    fun emptyDatabase() = AppLauncher.emptyDatabase()

    /**
     * Defaults to the Free plan; the goal limit and the image upgrade prompt tested below depend
     * on which plan is signed in.
     */
    private fun signedIn(plan: Account.Plan = Account.Plan.Free) = AppLauncher.signIn(plan)

    /**
     * Builds a major goal, lets the caller set further fields, then blocks until the save
     * completes, so the goal is stored before the activity launches and its objectId can be used
     * in later lookups.
     */
    private fun goal(name: String, configure: Goal.() -> kotlin.Unit = {}): Goal =
        Goal(name = name, major = true).apply(configure).also { runBlocking { it.save().await() } }

    /** The user's goals (not the account's default ones). */
    private fun goals(): List<Goal> = runBlocking { Goal.get().await().filter { !it.isDefault } }

    /**
     * Re-reads the goal by objectId from the current database; single throws if the goal is
     * missing or listed twice, so a lost or doubled goal fails the test here.
     */
    private fun stored(goal: Goal): Goal = goals().single { it.objectId == goal.objectId }

    /**
     * Checks the condition, and while it is false sleeps 50 ms and idles the app, for up to 5000
     * ms. It returns the outcome rather than throwing, so callers wrap it in assertTrue or follow
     * it with an assertion of their own.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            AppLauncher.idle()
        }
        // Checked once more after the loop, so a condition that becomes true on the last idle
        // still counts even when the deadline has passed.
        return condition()
    }

    /**
     * Switching the bottom navigation and idling lets the Goals fragment start before callers look
     * up its views; unlike a destination check, nothing here asserts that Goals is shown.
     */
    private fun openGoalsTab(): MainActivity {
        val main = AppLauncher.launch().get()
        main.binding.navView.selectedItemId = R.id.navigation_goals
        AppLauncher.idle()
        return main
    }

    /**
     * The cast throws if another screen is shown, which is why row waits for a GoalsFragment
     * before calling this.
     */
    private fun goalsList(main: MainActivity): RecyclerView =
        (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById(R.id.rv_goals)

    /** The list row that shows this goal's name. */
    private fun row(main: MainActivity, name: String): View {
        // The list fills asynchronously, so this waits until the Goals screen shows a row with the
        // name; on timeout the failure message names the goal.
        assertTrue("no row for $name", waitFor { AppLauncher.shown(main) is GoalsFragment && rowOrNull(main, name) != null })
        return rowOrNull(main, name)!!
    }

    /**
     * Only children holding an options button count as goal rows, and only rows that are currently
     * laid out are searched, so a goal scrolled out of view is not found. If two rows share the
     * name, the first is taken.
     */
    private fun rowOrNull(main: MainActivity, name: String): View? {
        val list = goalsList(main)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<View>(R.id.ib_options_menu) != null && AppLauncher.texts(it).contains(name) }
    }

    /** The row's options button; the context menu it opens. */
    private fun openContextMenu(main: MainActivity, name: String): DialogFragment {
        // The options button opens a dialog fragment tagged "ContextMenuDialogFragment"; the cast
        // fails if no such menu was shown.
        row(main, name).findViewById<View>(R.id.ib_options_menu).performClick()
        AppLauncher.idle()
        return main.supportFragmentManager.findFragmentByTag("ContextMenuDialogFragment") as DialogFragment
    }

    /** An item of the goal's context menu. */
    private fun contextMenu(main: MainActivity, name: String, itemId: Int) {
        // Each menu entry is a view with the item's id, and the click goes to the textView inside
        // that entry.
        openContextMenu(main, name).requireView().findViewById<View>(itemId).findViewById<View>(R.id.textView).performClick()
        AppLauncher.idle()
    }

    /** Opens the goal's editor from its row menu once the goal's name shows there. */
    private fun edit(main: MainActivity, goalName: String): GoalDetailsFragment {
        contextMenu(main, goalName, R.id.edit)
        // The editor fills its fields asynchronously; waiting for the name field to hold the
        // goal's name means later edits are made on a loaded form.
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == goalName })
        return AppLauncher.shown(main) as GoalDetailsFragment
    }

    /**
     * The most recent dialog of the whole test, whichever screen opened it; the cast fails if it
     * is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(button: Int) {
        latestDialog().getButton(button).performClick()
        AppLauncher.idle()
    }

    /**
     * Yields an empty string when no dialog or message view exists, so an assertEquals fails with
     * a readable value instead of a null error.
     */
    private fun latestMessage(): String =
        ShadowDialog.getLatestDialog()?.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() ?: ""

    @Test
    fun j23EditingAGoalRenamesItAndKeepsItsTarget() {
        signedIn()
        // The target of 42 is set before saving so the test can check that editing the name keeps
        // it.
        val goal = goal("Run a marathon") { quantitativeTarget = 42.0 }
        val main = openGoalsTab()
        val details = edit(main, "Run a marathon")
        val name = main.findViewById<EditText>(R.id.et_name)
        name.setText("Run two marathons")
        main.findViewById<EditText>(R.id.et_importance).setText("Health")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        assertTrue(waitFor { stored(goal).name == "Run two marathons" })
        assertEquals(42.0, stored(goal).quantitativeTarget, 0.0)
        assertEquals("Health", stored(goal).importance)
        // Exactly one user goal remains, so the edit updated the goal rather than adding a second
        // one.
        assertEquals(1, goals().size)
        // Saving the edit returns the user to the Goals tab.
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
    }

    @Test
    fun j24AnImageChosenFromTheGalleryIsStoredForTheGoal() {
        // Premium, because on Free a goal without a picture gets the upgrade offer instead of the
        // image dialog (see the free-account test below).
        signedIn(Account.Plan.Premium)
        val goal = goal("Learn the piano")
        val main = openGoalsTab()
        row(main, "Learn the piano").findViewById<View>(R.id.iv_icon).performClick()
        AppLauncher.idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("ImageDialogFragment") as ImageDialogFragment
        val picture = Uri.parse("content://media/external/images/media/7")
        // An 8×8 PNG gives the content resolver real image bytes to return for the chosen Uri.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        dialog.requireView().findViewById<View>(R.id.tv_choose).performClick()
        // Tapping "choose" starts a pick activity for a result; the test reads that intent and
        // answers it as the gallery would.
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // The result carries the registered Uri, so the app reads the PNG bytes registered above.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))
        assertTrue(waitFor { runBlocking { File.get().await() }.any { it.modelId == goal.objectId } })
        // Exactly one file exists, and it belongs to this goal with model type "goal".
        val file = runBlocking { File.get().await() }.single()
        assertEquals("goal", file.modelType)
        assertTrue(file.data!!.isNotEmpty())
    }

    @Test
    fun j25CompletingAndUncompletingAGoal() {
        signedIn()
        val goal = goal("Write a book")
        val main = openGoalsTab()
        contextMenu(main, "Write a book", R.id.complete)
        // "Complete the goal's milestones and activities too?": no, the goal alone.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(waitFor { stored(goal).status == "Completed" })
        // The completed date is today with its time removed, matching removeTime(Date()) exactly.
        assertEquals(removeTime(Date()), stored(goal).completedDate)
        // Choosing Complete on a completed goal reverses it: the status goes back to "" and the
        // completed date is cleared.
        contextMenu(main, "Write a book", R.id.complete)
        assertTrue(waitFor { stored(goal).status == "" })
        assertNull(stored(goal).completedDate)
    }

    @Test
    fun j26PausingAGoalHoldsItsActivitiesAndReactivatingResumesIt() {
        signedIn()
        val goal = goal("Get fit")
        // An ordinary activity dated today and linked to the goal, so holding the goal's
        // activities has something to hold.
        val task = Task(date = removeTime(Date())).apply { name = "Gym"; goalId = goal.objectId }
        runBlocking { task.save().await() }
        val main = openGoalsTab()
        contextMenu(main, "Get fit", R.id.pause)
        // "Hold the goal's activities too?": yes.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(waitFor { stored(goal).status == "On Hold" })
        // Template tasks are filtered out, so single finds the one saved activity.
        assertTrue(waitFor { runBlocking { Task.get().await() }.single { !it.isTemplate }.isOnHold })
        // The paused goal stays listed; its menu now reactivates, without a question.
        contextMenu(main, "Get fit", R.id.pause)
        assertTrue(waitFor { stored(goal).status == "" })
    }

    @Test
    fun j27DeletingAGoalAfterTheQuestion() {
        signedIn()
        goal("Learn Spanish")
        val main = openGoalsTab()
        contextMenu(main, "Learn Spanish", R.id.delete)
        answer(AlertDialog.BUTTON_POSITIVE)
        // The deletion happens only after the positive answer to the question.
        assertTrue(waitFor { goals().isEmpty() })
        // With no user goals left the Goals screen shows its "tap to add a goal" hint.
        assertTrue(waitFor { (AppLauncher.shown(main) as GoalsFragment).requireView().findViewById<View>(R.id.tap_to_add_goal_tv).visibility == View.VISIBLE })
    }

    @Test
    fun j28DuplicatingAGoalSavesACopyAndGoesOnToItsMilestones() {
        signedIn()
        // A target date six months from today at midnight, so the copy's achieveDate can be
        // compared exactly.
        val target = Calendar.getInstance().apply { time = removeTime(Date())!!; add(Calendar.MONTH, 6) }.time
        val original = goal("Save money") { achieveDate = target; quantitativeTarget = 5000.0 }
        val main = openGoalsTab()
        contextMenu(main, "Save money", R.id.duplicate_goal)
        // "Duplicate its milestones and journals too?": no, the goal alone.
        answer(AlertDialog.BUTTON_NEGATIVE)
        // Duplicating opens the goal editor prefilled with the original's fields; nothing is saved
        // until Next.
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == "Save money" })
        details.onOptionsItemSelected(RoboMenuItem(R.id.next))
        assertTrue(waitFor { goals().size == 2 })
        // Whichever goal is not the original is the copy; it keeps the name, the target of 5000
        // and the target date.
        val copy = goals().single { it.objectId != original.objectId }
        assertEquals("Save money", copy.name)
        assertEquals(5000.0, copy.quantitativeTarget, 0.0)
        assertEquals(target, copy.achieveDate)
        assertTrue(waitFor { AppLauncher.shown(main) is MilestonesFragment })
        // The milestones page is the copy's.
        assertEquals(copy.objectId, AppLauncher.shown(main).requireArguments().getLong("parentGoalId"))
    }

    // Rules the jobs rest on.

    @Test
    fun aFreeAccountAtItsGoalLimitCannotDuplicateNorAdd() {
        // Free plan with three goals already saved, which reaches the limit named in the message
        // checked below ("3").
        signedIn()
        listOf("One", "Two", "Three").forEach { goal(it) }
        val main = openGoalsTab()
        val menu = openContextMenu(main, "One")
        // At the limit, the menu leaves out Duplicate entirely, while Edit stays available.
        assertEquals(null, menu.requireView().findViewById<View>(R.id.duplicate_goal))
        assertTrue(menu.requireView().findViewById<View>(R.id.edit) != null)
        // Dismissed so that the plus button acts on the Goals screen and not on the open menu.
        menu.dismiss()
        AppLauncher.idle()
        (AppLauncher.shown(main) as GoalsFragment).onOptionsItemSelected(RoboMenuItem(R.id.plus))
        AppLauncher.idle()
        // Another pop-up of the app may come up after it, so every dialog shown counts.
        val messages = ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() }
        // The expected text is the upgrade message formatted with "3" and the Pro app name; being
        // refused, the user stays on the Goals tab.
        assertTrue(main.getString(R.string.to_set_more_than_3_goals_please_upgrade_to_app, "3", ApplicationUtil.string.appNamePro) in messages)
        assertEquals(R.id.navigation_goals, AppLauncher.destination(main))
    }

    @Test
    fun aPaidAccountMayDuplicatePastThreeGoals() {
        // The same three goals on Premium still offer Duplicate.
        signedIn(Account.Plan.Premium)
        listOf("One", "Two", "Three").forEach { goal(it) }
        val main = openGoalsTab()
        assertTrue(openContextMenu(main, "One").requireView().findViewById<View>(R.id.duplicate_goal) != null)
    }

    @Test
    fun aFreeAccountGetsTheUpgradeOfferForANewImageButOpensAnExistingOne() {
        signedIn()
        val pictured = goal("Pictured")
        goal("Plain")
        // A stored picture for "Pictured" only, so one row has an image and the other does not.
        runBlocking { File(modelId = pictured.objectId, modelType = "goal").apply { bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888) }.save().await() }
        val main = openGoalsTab()
        row(main, "Plain").findViewById<View>(R.id.iv_icon).performClick()
        AppLauncher.idle()
        // A Free account tapping the icon of a goal without a picture gets the upgrade message,
        // and no image dialog opens.
        assertEquals(main.getString(R.string.add_image_payment_message, ApplicationUtil.string.advancedOrPremium), latestMessage())
        assertNull(main.supportFragmentManager.findFragmentByTag("ImageDialogFragment"))
        // Dismissed so the next tap is not blocked and the next dialog is checked on its own.
        latestDialog().dismiss()
        row(main, "Pictured").findViewById<View>(R.id.iv_icon).performClick()
        AppLauncher.idle()
        // The goal that already has a picture opens the image dialog even on Free.
        val dialog = main.supportFragmentManager.findFragmentByTag("ImageDialogFragment") as ImageDialogFragment
        // The stored picture shows, with the delete option; deleting removes it.
        val delete = dialog.requireView().findViewById<View>(R.id.tv_delete)
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        assertTrue(waitFor { runBlocking { File.get().await() }.isEmpty() })
    }

    @Test
    fun aCopyWithoutATargetDateAsksForOneAndKeepsTheNameAndNote() {
        signedIn()
        // A completed goal with a note, to check what the copy keeps and that the original keeps
        // its note.
        val original = goal("Read 20 books") { status = "Completed"; note = "Fiction" }
        val main = openGoalsTab()
        contextMenu(main, "Read 20 books", R.id.duplicate_goal)
        answer(AlertDialog.BUTTON_NEGATIVE)
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == "Read 20 books" })
        details.onOptionsItemSelected(RoboMenuItem(R.id.next))
        // A copy without a target date asks for one; "no" saves it without.
        answer(AlertDialog.BUTTON_NEGATIVE)
        assertTrue(waitFor { goals().size == 2 })
        // Both goals carry the same name; the copy's name is not changed.
        assertEquals(listOf("Read 20 books", "Read 20 books"), goals().map { it.name })
        assertEquals("Fiction", goals().single { it.objectId != original.objectId }.note)
        assertEquals("Fiction", stored(original).note)
    }

    @Test
    fun aFullDuplicateCopiesTheMilestonesAndActivitiesUnderTheCopy() {
        signedIn()
        val target = Calendar.getInstance().apply { time = removeTime(Date())!!; add(Calendar.YEAR, 1) }.time
        val original = goal("Run a marathon") { achieveDate = target }
        // A milestone is a Goal whose parentObjectId is the major goal's id.
        val milestone = Goal(parentObjectId = original.objectId, name = "Run 10 km").also { runBlocking { it.save().await() } }
        runBlocking {
            Task(date = removeTime(Date())).apply { name = "Buy shoes"; goalId = original.objectId }.save().await()
            Task(date = removeTime(Date())).apply { name = "Interval run"; goalId = milestone.objectId }.save().await()
        }
        val main = openGoalsTab()
        contextMenu(main, "Run a marathon", R.id.duplicate_goal)
        // "Duplicate its milestones and journals too?": yes.
        answer(AlertDialog.BUTTON_POSITIVE)
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == "Run a marathon" })
        details.onOptionsItemSelected(RoboMenuItem(R.id.next))
        // Four goals: the original, its milestone, the copy and the copied milestone.
        assertTrue(waitFor { goals().size == 4 })
        // isMajor separates the copy from the copied milestone; the original milestone was built
        // without major = true.
        val copy = goals().single { it.isMajor && it.objectId != original.objectId }
        val copiedMilestone = goals().single { it.parentObjectId == copy.objectId }
        assertEquals("Run 10 km", copiedMilestone.name)
        val tasks = runBlocking { Task.get().await().filter { !it.isTemplate } }
        assertEquals("Buy shoes", tasks.single { it.goalId == copy.objectId }.name)
        assertEquals("Interval run", tasks.single { it.goalId == copiedMilestone.objectId }.name)
        // Four activities: the two originals plus one copy each, linked to the copy and to the
        // copied milestone.
        assertEquals(4, tasks.size)
        assertTrue(waitFor { AppLauncher.shown(main) is MilestonesFragment })
        assertEquals(copy.objectId, AppLauncher.shown(main).requireArguments().getLong("parentGoalId"))
    }

    @Test
    fun aPictureChosenOnTheDetailsScreenIsSavedWithTheGoal() {
        signedIn(Account.Plan.Premium)
        val goal = goal("Learn the piano")
        val main = openGoalsTab()
        contextMenu(main, "Learn the piano", R.id.edit)
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == "Learn the piano" })
        main.findViewById<View>(R.id.tv_image_label).performClick()
        AppLauncher.idle()
        // Tapping the image label opens a bottom list dialog; exactly one must be present.
        val options = main.supportFragmentManager.fragments.filterIsInstance<BottomListDialogFragment>().single()
        val rows = options.requireView().findViewById<RecyclerView>(R.id.list)
        // The options list fills asynchronously; three rows are expected before the second,
        // "choose picture", is tapped.
        assertTrue(waitFor { rows.childCount == 3 })
        val picture = Uri.parse("content://media/external/images/media/8")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        // "Choose picture", the second row.
        rows.getChildAt(1).findViewById<View>(R.id.text).performClick()
        AppLauncher.idle()
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picture))
        AppLauncher.idle()
        // Done saves the goal; the test then waits for a file with this goal's id and model type
        // "goal".
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        assertTrue(waitFor { runBlocking { File.get().await() }.any { it.modelId == goal.objectId && it.modelType == "goal" } })
    }

    @Test
    fun editingAGoalMovesItToTheCategoryPicked() {
        signedIn()
        // Both categories already exist after sign-in, since the test saves neither; single fails
        // if either is missing or doubled.
        val (health, career) = listOf("Health and wellness", "Work and career").map { name ->
            runBlocking { GoalType.get().await() }.single { it.name == name }
        }
        val goal = goal("Get a promotion") { typeId = health.objectId }
        val main = openGoalsTab()
        contextMenu(main, "Get a promotion", R.id.edit)
        val details = AppLauncher.shown(main) as GoalDetailsFragment
        assertTrue(waitFor { main.findViewById<EditText>(R.id.et_name).text.toString() == "Get a promotion" })
        // Tapping the category field opens the category list as its own screen.
        main.findViewById<View>(R.id.et_category).performClick()
        AppLauncher.idle()
        val categories = AppLauncher.shown(main) as EditGoalCategoryFragment
        val list = categories.requireView().findViewById<RecyclerView>(R.id.rv_categories)
        assertTrue(waitFor { (0 until list.childCount).any { AppLauncher.texts(list.getChildAt(it)).contains("Work and career") } })
        (0 until list.childCount).map { list.getChildAt(it) }.first { AppLauncher.texts(it).contains("Work and career") }.performClick()
        AppLauncher.idle()
        // Back returns to the same editor instance (checked with ===), so the pick is still held
        // when Done saves.
        categories.onOptionsItemSelected(RoboMenuItem(R.id.back))
        AppLauncher.idle()
        assertTrue(AppLauncher.shown(main) === details)
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // Only the category changes; the name stays as it was.
        assertTrue(waitFor { stored(goal).typeId == career.objectId })
        assertEquals("Get a promotion", stored(goal).name)
    }

    @Test
    fun completingWithItsRelatedObjectsCompletesMilestonesAndToDosAndEndsRoutinesToday() {
        signedIn()
        val goal = goal("Run a marathon")
        // A milestone under the goal, and below it an ordinary activity, while a recurring routine
        // hangs on the goal itself.
        val milestone = Goal(parentObjectId = goal.objectId, name = "Run 10 km").also { runBlocking { it.save().await() } }
        val today = removeTime(Date())!!
        runBlocking {
            Task(date = today).apply { name = "Buy shoes"; goalId = milestone.objectId }.save().await()
            Task(date = today, isRecurring = true).apply { name = "Morning run"; goalId = goal.objectId }.save().await()
        }
        val main = openGoalsTab()
        contextMenu(main, "Run a marathon", R.id.complete)
        // "Complete the goal's milestones and activities too?": yes.
        answer(AlertDialog.BUTTON_POSITIVE)
        assertTrue(waitFor { stored(goal).status == "Completed" })
        assertTrue(waitFor { stored(milestone).status == "Completed" })
        assertTrue(waitFor { runBlocking { Task.get().await() }.single { it.name == "Buy shoes" }.isCompleted })
        // The routine is not marked completed; its end date is set to today instead.
        assertTrue(waitFor { runBlocking { Task.get().await() }.single { it.name == "Morning run" }.safeEndDate == today })
    }

    /** A counted goal's row shows its running total as bars from the smallest one, and again the same on coming back from its results. */
    @Test
    fun aGoalsRowShowsTheSameBarsAfterItsResults() {
        signedIn()
        // A local daysAgo that also removes the time, so each result's date string matches a day
        // of the chart.
        fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, -days) }.time.removeTime()!!
        // Counted toward 100, starting ten days ago; with today this gives eleven days and so
        // eleven bars.
        val goal = goal("Save 100 dollars") { quantitativeTarget = 100.0; targetType = "discrete"; startingDate = daysAgo(10) }
        // Results of 5 nine days ago, 10 five days ago and 20 today, giving running totals of 5,
        // 15 and 35.
        runBlocking { for ((day, amount) in listOf(9 to 5.0, 5 to 10.0, 0 to 20.0)) GoalProgress(goal.objectId, amount, daysAgo(day).toStringFormat("MM/dd/yyyy")).save().await() }
        val main = openGoalsTab()
        fun bars() = row(main, "Save 100 dollars").findViewById<LinearLayout>(R.id.progress_container).let { bars ->
            (0 until bars.childCount).map { ((bars.getChildAt(it) as LinearLayout).getChildAt(0) as ProgressBar).progress }
        }
        // Totals 0, 5 from nine days ago, 15 from five days ago, 35 today, less the smallest (5).
        val shown = listOf(0, 0, 0, 0, 0, 10, 10, 10, 10, 10, 30)
        // The result is not asserted; if the bars never reach eleven, the assertEquals below
        // reports the difference.
        waitFor { bars().size == shown.size }
        assertEquals(shown, bars())
        // Tapping the tracking area opens the goal's results screen.
        row(main, "Save 100 dollars").findViewById<View>(R.id.tracking_container).performClick()
        AppLauncher.idle()
        assertEquals(R.id.goalResultFragment, AppLauncher.destination(main))
        // After coming back, the row must show the same bars, not an altered or rebuilt set.
        main.onBackPressed()
        AppLauncher.idle()
        assertEquals(shown, bars())
    }

    @Test
    fun aLoneDecimalPointAsTheTargetSavesTheGoalWithNoTarget() {
        signedIn()
        val goal = goal("Run a marathon") { quantitativeTarget = 42.0 }
        val main = openGoalsTab()
        val details = edit(main, "Run a marathon")
        val name = main.findViewById<EditText>(R.id.et_name)
        name.setText("Run two marathons")
        // A lone "." is entered as the target value.
        main.findViewById<EditText>(R.id.target_value_et).setText(".")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        // "." is no number: the goal is saved, its target read as none (0).
        assertTrue(waitFor { stored(goal).name == "Run two marathons" })
        // The name is saved and the target becomes 0.0.
        assertEquals(0.0, stored(goal).quantitativeTarget, 0.0)
        assertTrue(waitFor { AppLauncher.shown(main) is GoalsFragment })
        // The renamed goal is listed again once the Goals screen returns.
        row(main, "Run two marathons")
    }

    @Test
    fun anEditedGoalWithoutANameIsRefused() {
        signedIn()
        val goal = goal("Run a marathon")
        val main = openGoalsTab()
        val details = edit(main, "Run a marathon")
        val name = main.findViewById<EditText>(R.id.et_name)
        // An empty name makes Done show the "please enter a name" toast.
        name.setText("")
        details.onOptionsItemSelected(RoboMenuItem(R.id.done))
        AppLauncher.idle()
        assertEquals(main.getString(R.string.please_enter_name), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        // The stored name stays unchanged and the user remains off the Goals screen.
        assertEquals("Run a marathon", stored(goal).name)
        assertFalse(AppLauncher.shown(main) is GoalsFragment)
    }
}
