/*
 * Shows one goal's plan: a header with the goal's image, name, note, dates and progress, above a
 * list of its milestones, activities, routines, notes and journal entries. `onCreate` reads the
 * goal id and review flag from the arguments. `onViewCreated` initializes `GoalPlanViewModel` with
 * the id and binds its LiveData to the views. Creating or editing related items first loads an
 * activity-scoped view model, then navigates. Ticking a checkbox changes the item's status and
 * saves it; completing or reopening a milestone also adds or removes its quantitative target in
 * the parent goal's progress record. A ChatGPT-generated plan is shown in review mode until the
 * user accepts or rejects it from the options menu.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.annotation.SuppressLint
import android.graphics.Paint
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.recyclerview.widget.ItemTouchHelper
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.GPT.GPTResponse
import com.dorsafen.goalswizard.GPT.GPTViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalPlanBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.LoadingDialogFragment
import com.dorsafen.goalswizard.extensions.dayOfYear
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.setTextFont
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkModel
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.coachmarks.getViewPosition
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.ui.main.goals.milestone.MilestoneDetailsViewModel
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.OpenDialog
import com.dorsafen.goalswizard.ui.main.today.TodayViewModel
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.CongratulationViewModel
import com.dorsafen.goalswizard.viewmodels.SubTaskViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import com.dorsafen.goalswizard.wizardenums.GoalDetailState
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Also receives sub-task events from the list through `OnItemClickListener`, and gives the
 * send/print flow a view and a message through `SocialShareInterface`.
 */
class GoalPlanFragment : BaseFragment(false), OnItemClickListener, SocialShareInterface {

    /**
     * Non-null only from `onCreateView` until `onDestroyView`. It is set to null there so the
     * destroyed view hierarchy is not kept alive.
     */
    private var _binding: FragmentGoalPlanBinding? = null
    /**
     * Throws a `NullPointerException` if used outside the view lifetime. Callbacks that can run
     * after `onDestroyView` must not reach it.
     */
    private val binding: FragmentGoalPlanBinding
        get() = _binding!!
    /**
     * Recorded as an onboarding step in `onCreate`, and sent as `previous_screen` with every
     * upgrade-popup event.
     */
    override val screenEventName: String
        get() = "My_Plan"
    /**
     * The tag matches the one passed to `show` for the display options menu item.
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }
    /**
     * Comes from the `goalObjectID` argument and stays 0 when there are no arguments. It is given
     * to the view model's `initialize` and to the stats screen.
     */
    private var goalObjectID: Long = 0
    /**
     * True while the list holds an unaccepted ChatGPT plan. It picks the title and the options
     * menu, and hides the hint text and bottom buttons. The accept or reject menu items clear it,
     * and a non-empty GPT response sets it.
     */
    private var hasGPTPlan: Boolean = false
    /**
     * Fragment-scoped, so each instance of this screen gets its own plan data. The
     * `activityViewModels` below are shared with the destination screens, which read what this
     * fragment puts in them before navigating.
     */
    internal val goalPlanViewModel: GoalPlanViewModel by viewModels()
    private val subTaskViewModel: SubTaskViewModel by activityViewModels()
    /**
     * Given the goal and `EDIT_GOAL` state by the context menu before it opens the goal details
     * screen.
     */
    private val goalDetailsViewModel: GoalDetailsViewModel by activityViewModels()
    internal val congratulationViewModel: CongratulationViewModel by viewModels()
    internal val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    internal val milestoneDetailsViewModel: MilestoneDetailsViewModel by activityViewModels()
    private val todayViewModel: TodayViewModel by activityViewModels()
    /**
     * Fragment-scoped. Its callbacks are registered once in `setupGPTHandlers`.
     */
    private val gptViewModel: GPTViewModel by viewModels()
    private val loadingDialogFragment by restoredDialog("LoadingDialogFragment") {
        LoadingDialogFragment.newInstance()
    }

    /**
     * Mirrors the last list received from `dataSetLiveData`. It is read only to know how many rows
     * to report as removed before the adapter gets a new list.
     */
    private var dataSetList: MutableList<Pair<Int, Any>> = mutableListOf()

    /**
     * Day of year when the fragment was created. The timeline listener compares the current day
     * against it to rebuild the screen after midnight.
     */
    private var selectedDay: Int? = Date().removeTime()?.dayOfYear

    /**
     * Runs before the view exists. It only reads arguments and prepares view models; nothing here
     * touches the binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Records this screen as an onboarding step on every creation, including re-creation.
        onBoardingViewModel.addStep(screenEventName)
        if (onBoardingViewModel.isOnBoardingProcess()) {
            // The onboarding view event is sent only when a temporary username is stored.
            if (!PrefManager.getTempUsername().isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MyPlanOnboardingView)
            }
        }
        // Gives the congratulation view model the activity's fragment manager. This must happen
        // before any motivation banner or rate dialog, which `completeSwitch` and the checkbox
        // handlers can trigger.
        congratulationViewModel.setFragmentManager(requireActivity().supportFragmentManager)
        // Without arguments, `goalObjectID` stays 0 and `hasGPTPlan` stays false.
        arguments?.let {
            this.goalObjectID = it.getLong("goalObjectID")
            this.hasGPTPlan = it.getBoolean("hasGPTPlan")
        }
        // Arms the upgrade page that `onStop` shows once during onboarding.
        if (onBoardingViewModel.isOnBoardingProcess()) {
            onBoardingViewModel.showUpgradeOptions = true
        }
    }

    /**
     * The title is chosen from `hasGPTPlan` before inflating: review_plan while a generated plan
     * awaits a decision, my_plan otherwise.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (hasGPTPlan) {
            setTitle(R.string.review_plan)
        } else {
            setTitle(R.string.my_plan)
        }
        _binding = FragmentGoalPlanBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before `goalPlanViewModel.goal` is read below, since the adapter and every view
        // binding depend on the loaded goal.
        goalPlanViewModel.initialize(goalObjectID)
        CoachMarkController.addPage(requireActivity(), Page.PageNames.GoalPlanFragment)
        // Registered for the view's lifetime; it is removed in onDestroyView.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)

        // When true, the back key is left to its default handling. When false, back switches the
        // bottom navigation to the goals tab instead.
        val fromGoal = arguments?.getBoolean("fromGoal") ?: false

        if (!fromGoal) {
            // make sure the fragment has focus to detect back press
            this@GoalPlanFragment.view?.apply {
                isFocusableInTouchMode = true
                requestFocus()
                // Consumes the back key by selecting the goals tab in the bottom navigation.
                // Returning false for other keys lets them propagate normally.
                setOnKeyListener { _, keyCode, _ ->
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        val mainActivity = getMainActivity()
                        getMainActivity()?.getBottomNav()?.selectedItemId = R.id.navigation_goals
                        true
                    } else {
                        false
                    }
                }
            }
        }

        // When no goal is loaded, the method ends here: no adapter, listeners or observers are
        // attached, and only the inflated layout is shown.
        val goal = goalPlanViewModel.goal ?: return
        // The context menu lambdas and checkbox handling below capture this same goal object, so
        // their changes to it are visible everywhere it is used in this method.
        val goalPlanAdapter = GoalPlanAdapter(goal)

        goalPlanAdapter.setListener(this)
        goalPlanAdapter.setNoteListener(noteCellListener)
        goalPlanAdapter.setDiaryListener(diaryCellListener)

        val dataSetLiveData = goalPlanViewModel.dataSetLiveData

        // Null emissions are ignored. For a non-null list, the old rows are reported removed
        // before the new list is set. For example, 5 old rows and 3 new ones give
        // `notifyItemRangeRemoved(0, 5)`, then `setData` with 3 items.
        dataSetLiveData.observe(viewLifecycleOwner) {
            it?.let {
                if (dataSetList.isNotEmpty()) {
                    val removedCount = dataSetList.size
                    dataSetList.clear()
                    goalPlanAdapter.notifyItemRangeRemoved(0, removedCount)
                }
                dataSetList.addAll(it)
                goalPlanAdapter.setData(it)
            }
        }

        // Called after milestones are reordered by dragging; the view model persists the new
        // order.
        goalPlanAdapter.milestonePosChangeListener {
            goalPlanViewModel.setMilestoneOrderIndexData(it)
        }

        // Runs before the GPT review check below. That check may hide the hint text again after
        // this method has made it visible.
        checkGoalStatus(goal)

        goalPlanAdapter.goalPlanClickListener = onCellClickListener

        // A `Goal` row here is a milestone and goes through the milestone completion flow. A
        // `Task` toggles between "Completed" and "Not Started". Milestones and goals reset to an
        // empty status instead.
        goalPlanAdapter.setOnCheckedChangeListener {
            when(it)  {
                is Goal -> {
                    completeMilestoneFlow(it)
                }
                is Task -> {
                    if (it.status != "Completed") {
                        it.status = "Completed"
                        goalPlanViewModel.playAudioComplete(requireContext())
                        // The motivation banner starts only when the saveMotivation preference is
                        // on and the congratulation view model accepts this task.
                        if (PrefManager.saveMotivation && congratulationViewModel.showMotivationBanner(it)) {
                            OnViewCreatedMotivation(3000, this).start()
                        }
                    } else {
                        it.status = "Not Started"
                    }

                    // The task is saved in both directions of the toggle.
                    goalPlanViewModel.saveItem(it)
                }
            }
        }

        // Enables drag-to-reorder; the adapter's milestone position listener above receives the
        // result.
        val itemMoveCallback: ItemTouchHelper.Callback = ItemMoveCallback(goalPlanAdapter)
        val touchHelper = ItemTouchHelper(itemMoveCallback)
        touchHelper.attachToRecyclerView(binding.goalPlanRv)

        binding.goalPlanRv.adapter = goalPlanAdapter
        // Registered before any ChatGPT request can be started from the button set up below.
        setupGPTHandlers()
        // In review mode, the hint text and the add buttons are hidden until the plan is accepted
        // or rejected.
        if (hasGPTPlan) {
            binding.goalPlanTextTv.visibility = View.GONE
            binding.bottomButtonsContainer.visibility = View.GONE
        }

        // Opens the milestone editor with the current goal as parent (0 if the view model's goal
        // became null).
        binding.goalPlanAddMilestoneBtn.setOnClickListener {
            val bundle = Bundle()
            bundle.putLong("parentGoalId", goalPlanViewModel.goal?.objectId ?: 0)
            navigateToFragment(R.id.goalPlanFragment, R.id.goalsPlanFragment_to_milestonesFragment, bundle)
        }
        binding.goalPlanAskChatGPTBtn.setOnClickListener {
            generateActionPlanChatGPT()
        }
        binding.goalPlanAddActivityBtn.setOnClickListener {
            // A false result means the upgrade dialog is already shown, so nothing is created.
            if (!checkLimitations(ActivityDetailState.ADD_ACTIVITY)) {
                return@setOnClickListener
            }

            // The new task is only linked to its goal here. The activity details screen receives
            // it through `activityDetailsViewModel` in `createActivity`.
            goalPlanViewModel.goal?.objectId?.let {
                val task = Task()
                task.parentGoalId = it
                createActivity(task)
            }
        }
        binding.goalPlanAddRoutineBtn.setOnClickListener {
            if (!checkLimitations(ActivityDetailState.ADD_ROUTINE)) {
                return@setOnClickListener
            }

            goalPlanViewModel.goal?.objectId?.let {
                val task = Task()
                // `isRecurring` is what makes this task a routine rather than a one-off activity.
                task.isRecurring = true
                task.parentGoalId = it
                createRoutine(task)
            }
        }
        binding.goalPlanAddJournalBtn.setOnClickListener {
            addJournal()
        }
        binding.goalPlanAddNoteBtn.setOnClickListener {
            addNote()
        }

        // Send/print is detected by comparing the menu item id as a `Long`. Every other item goes
        // to the view model's `menuManager`. The dialog is dismissed in both cases.
        displayOptionsDialogFragment.setOnClickListener {
            if (it.id == R.id.display_options_goal_plan_button_send_print.toLong()) {
                displayOptionsDialogFragment.dismiss()
                openPrintDialog(this)
            } else {
                goalPlanViewModel.menuManager.itemClick(it)
                displayOptionsDialogFragment.dismiss()
            }
        }

        val displayOptionsLiveData = goalPlanViewModel.getDisplayOptionsLiveData()

        // Keeps the dialog's menu items current even while the dialog is not showing, so it opens
        // with up-to-date items.
        displayOptionsLiveData.observe(viewLifecycleOwner) {
            displayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        val goalImageFile = goalPlanViewModel.goalImageFile
        goalImageFile.observe(viewLifecycleOwner) {
            // Without an image file, it falls back to the goal type's large category image, or
            // resource 0 when the goal has no type.
            if (it == null) {
                binding.goalImageIv.setImageResource(goal.goalType?.categoryBigResID() ?: 0)
            } else {
                loadImage(context, it, goalPlanViewModel.goal?.image, null, binding.goalImageIv)
            }
        }

        val goalName = goalPlanViewModel.goalName
        goalName.observe(viewLifecycleOwner) {
            binding.goalPlanTitleTv.setText(it)
        }

        // Set once per view creation rather than observed. A note edited elsewhere appears when
        // this view is created again.
        binding.goalPlanNoteTv.text = goal.note

        // Every time the view is created, completedDate is brought into line with status: it is
        // cleared for any status other than "Completed" and set to today for a completed goal
        // that has none.
        if (goal.status != "Completed") {
            goal.completedDate = null
            // Passing 0 replaces all of the title's paint flags, not only the strike-through.
            goalCompleteViewUpdate(ContextCompat.getColor(requireContext(), R.color.text_color), 1.0f, 0)
        } else {
            goal.completedDate = goal.completedDate ?: Date().removeTime()
            // Keeps the title's existing paint flags and adds strike-through.
            goalCompleteViewUpdate(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.bali_hai
                ), 0.8f, binding.goalPlanTitleTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            )
        }
        // A fresh context menu is built on every tap. `prepareContextMenu` configures it for this
        // goal, and every selection dismisses it after handling.
        binding.goalPlanMoreIv.setOnClickListener {
            val fragment = ContextMenuDialogFragment.newInstance()
            goalPlanViewModel.prepareContextMenu(goal, fragment)
            fragment.show(requireActivity().supportFragmentManager, "ContextMenuDialogFragment")
            fragment.setOnClickListener { _, menuItem ->
                when (menuItem.itemId) {
                    R.id.pause_goal -> {
                        goalPlanViewModel.holdSwitch(goal)
                    }
                    // The shared `goalDetailsViewModel` must hold the goal and the `EDIT_GOAL`
                    // state before navigating, because the details screen reads them from there.
                    R.id.edit_goal -> {
                        goalDetailsViewModel.state = GoalDetailState.EDIT_GOAL
                        goalDetailsViewModel.setGoal(goal)
                        navigateToFragment(
                            R.id.goalPlanFragment,
                            R.id.goalsPlanFragment_to_goalDetailsFragment
                        )
                    }
                    R.id.track_goal -> {
                        openMyResultsPage(goalPlanViewModel.goal)
                    }
                    // Completing asks about related objects first; reopening toggles straight
                    // back.
                    R.id.complete_goal -> {
                        completeGoalPopup(goal)
                    }
                    R.id.add_milestone -> {
                        val bundle = Bundle()
                        bundle.putLong("parentGoalId", goalPlanViewModel.goal?.objectId ?: 0)
                        navigateToFragment(R.id.goalPlanFragment, R.id.goalsPlanFragment_to_milestonesFragment, bundle)
                    }
                    // Same plan limit check as the bottom add buttons, so the context menu cannot
                    // bypass it.
                    R.id.add_goal_activity -> {
                        if (checkLimitations(ActivityDetailState.ADD_ACTIVITY)) {
                            goalPlanViewModel.goal?.objectId?.let {
                                val task = Task()
                                task.parentGoalId = it
                                createActivity(task)
                            }
                        }
                    }
                    R.id.add_goal_routine -> {
                        if (checkLimitations(ActivityDetailState.ADD_ROUTINE)) {
                            goalPlanViewModel.goal?.objectId?.let {
                                val task = Task()
                                task.isRecurring = true
                                task.parentGoalId = it
                                createRoutine(task)
                            }
                        }
                    }
                    R.id.add_goal_journal -> {
                        addJournal()
                    }
                    R.id.add_goal_note -> {
                        addNote()
                    }
                    // Shows an upgrade dialog for any plan other than Premium.
                    R.id.share_goal -> {
                        shareGoal(goal)
                    }
                }
                fragment.dismiss()
            }
        }
        // Only the first value of the pair is used, as the week text.
        val goalInterval = goalPlanViewModel.goalInterval
        goalInterval.observe(viewLifecycleOwner) { intervals ->
            intervals?.let {
                binding.goalPlanWeekTv.text = it.first
            }
        }
        // This observer sets only the date text color (the pair's second value); `goalTargetDate`
        // supplies the text. `goalCompleteViewUpdate` also colors the same view, so whichever runs
        // last wins.
        val goalDateInterval = goalPlanViewModel.goalDateInterval
        goalDateInterval.observe(viewLifecycleOwner) { intervals ->
            intervals?.let {
                binding.goalPlanDateTv.setTextColor(it.second)
            }
        }
        val goalTargetDate = goalPlanViewModel.goalTargetDate
        goalTargetDate.observe(viewLifecycleOwner) {
            binding.goalPlanDateTv.text = it
        }

        // Every goal update redraws the progress label and bar and decides whether the ChatGPT
        // button is shown. The button's visibility is set only here, so it reflects the latest
        // emitted goal.
        val goalsLiveData = goalPlanViewModel.goalsLiveData
        goalsLiveData.observe(viewLifecycleOwner) {
            setLabel1(it)
            setProgressBar(it)

            // The ChatGPT button appears only while the goal has no milestones, and never in the
            // ProductivityWizard flavor. That flavor also skips `setupGPTHandlers`.
            if (goalPlanViewModel.getMilestonesCount() == 0 &&
                ApplicationUtil.getFlavor() != "ProductivityWizard") {
                binding.goalPlanAskChatGPTBtn.visibility = View.VISIBLE
            } else {
                binding.goalPlanAskChatGPTBtn.visibility = View.GONE
            }
        }
    }

    /**
     * Prefers the current account's plan and falls back to the account manager's authorized plan
     * when there is no account or it has no plan.
     */
    private fun accountPlan(): Account.Plan? {
        return Account.currentAccount()?.plan
            ?: DAL.instance.accountManager.authorizedPlan
    }

    private fun checkLimitations(state: ActivityDetailState): Boolean {
        val plan = accountPlan()
        val freeItems = when (state) {
            ActivityDetailState.ADD_ACTIVITY -> numberOfFreeItems(LimitedItemsType.ACTIVITY)
            else -> numberOfFreeItems(LimitedItemsType.ROUTINES)
        }
        val appName = ApplicationUtil.string.advancedOrPremium()

        if (state == ActivityDetailState.ADD_ACTIVITY) {
            if (plan == Account.Plan.Free &&
                todayViewModel.todoCount() >= freeItems
            ) {
                openDialog(
                    appName,
                    "To set more than $freeItems Activities please upgrade to $appName account"
                )
                return false
            }
        } else {
            if (plan == Account.Plan.Free &&
                todayViewModel.recurringCount() >= freeItems
            ) {
                openDialog(
                    appName,
                    "To set more than $freeItems Activities please upgrade to $appName account"
                )
                return false
            }
        }

        return true
    }

    /**
     * Passes the goal's id, name and the type "goal" so the journal entry is attached to this
     * goal.
     */
    private fun addJournal() {
        val goal = goalPlanViewModel.goal ?: return
        navigateToFragment(
            R.id.goalPlanFragment, R.id.goalPlanFragment_to_addDiaryFragment,
            bundleOf(Pair("object_id", goal.objectId),
            Pair("object_name", goal.name),
            Pair("object_type", "goal")))
    }

    /**
     * Same as `addJournal`, but the note editor receives no object name.
     */
    private fun addNote() {
        val goal = goalPlanViewModel.goal ?: return
        navigateToFragment(
            R.id.goalPlanFragment, R.id.goalPlanFragment_to_editNoteFragment,
            bundleOf(Pair("object_id", goal.objectId),
            Pair("object_type", "goal")))
    }

    /**
     * The related-objects question is asked only when completing. Yes completes the view model's
     * related objects, then the goal. No completes the goal alone. A completed goal is reopened
     * without a prompt.
     */
    private fun completeGoalPopup(goal: Goal) {
        if (goal.status != "Completed") {
            showDialog(
                requireContext(),
                getString(R.string.complete_goal),
                getString(R.string.complete_goal_related_objects),
                getString(R.string.yes),
                getString(R.string.no),
                {
                    goalPlanViewModel.completeRelatedObjects()
                    completeSwitch(goal)
                },
                {
                    completeSwitch(goal)
                }
            )
        } else {
            completeSwitch(goal)
        }
    }

    /**
     * Toggles completion and keeps `completedDate` and the header styling in step with the new
     * status, then saves the goal. The rate-app dialog is requested after either direction.
     */
    private fun completeSwitch(goal: Goal) {
        if (goal.status != "Completed") {
            // `completedDate` is today with the time removed, so all completions on one day share
            // the same date.
            goal.status = "Completed"
            goal.completedDate = Date().removeTime()
            if (PrefManager.saveMotivation && congratulationViewModel.showMotivationBanner(goal)) {
                CompleteSwitchMotivation(3_000, this).start()
            }
            goalCompleteViewUpdate(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.bali_hai
                ), 0.8f, binding.goalPlanTitleTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            )
        } else {
            // Reopening clears the status to an empty string, not "Not Started".
            goal.status = ""
            goal.completedDate = null
            goalCompleteViewUpdate(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.text_color
                ), 1.0f, 0
            )
        }
        goalPlanViewModel.saveItem(goal)
        congratulationViewModel.rateAppDialog()
    }

    /**
     * Resolves the plan the same way as `accountPlan`. Only Premium may share; every other plan,
     * or no plan at all, gets the upgrade dialog with the premium app name.
     */
    internal fun shareGoal(goal: Goal) {
        var plan = Account.currentAccount()?.plan

        if (plan == null) {
            plan = DAL.instance.accountManager.authorizedPlan
        }

        if (plan != Account.Plan.Premium) {
            val appName = ApplicationUtil.string.appNamePremium()
            val message = getString(R.string.to_share_a_goal_please_upgrade_to_app, appName)
            openDialog(appName, message)
        } else {
            navigateToFragment(
                R.id.goalPlanFragment,
                R.id.share_fragment,
                bundleOf(Pair("objectId", goal.objectId), Pair("objectName", goal.name))
            )
        }
    }

    /**
     * Color thresholds for goals that are neither completed nor on hold: fewer than 0 days left is
     * red, 0 to 30 days is orange, more than 30 is blue. For example, 30 days is orange and 31 is
     * blue. A completed goal's bar is hidden; a goal on hold gets the gray drawable.
     */
    private fun setProgressBar(goal: Goal) {
        val goalStatus = goal.status
        if (goalStatus == "Completed") {
            binding.goalPlanPb.visibility = View.INVISIBLE
        } else if (goalStatus == "On Hold") {
            binding.goalPlanPb.visibility = View.VISIBLE
            binding.goalPlanPb.progressDrawable =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.progress_bar_background_gray
                )
        } else {
            val days = goal.daysBeforeAchieveDate()
            if (days < 0) {
                binding.goalPlanPb.progressDrawable =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.progress_bar_background_red
                    )
            } else if (days <= 30) {
                binding.goalPlanPb.progressDrawable =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.progress_bar_background_orange
                    )
            } else {
                binding.goalPlanPb.progressDrawable =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.progress_bar_background_blue
                    )
            }
        }
        // Progress is truncated, not rounded: 45.9 shows as 45.
        binding.goalPlanPb.progress = goal.progress.toInt()
    }

    /**
     * Uses the same day thresholds as `setProgressBar` for the check icon. Completed or on-hold
     * goals get the gray icon and light text. The percentage is shown in the semibold font inside
     * the progresses string, e.g. a progress of 72.6 gives "72%".
     */
    @SuppressLint("SetTextI18N")
    private fun setLabel1(goal: Goal) {
        // `INVISIBLE` rather than `GONE` at 0%, so the container keeps its space in the layout.
        binding.goalProgressContainer.visibility = if (goal.progress.toInt() == 0) View.INVISIBLE else View.VISIBLE
        binding.tvLabel1.visibility = View.VISIBLE
        var drawable = R.drawable.ic_check_blue

        if (goal.status != "Completed" && goal.status != "On Hold") {
            val days = goal.daysBeforeAchieveDate()
            if (days < 0) {
                drawable = R.drawable.ic_check_red
            } else if (days <= 30) {
                drawable = R.drawable.ic_check_orange
            }
        } else {
            drawable = R.drawable.ic_check_gray
        }

        binding.tvLabel1.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)

        val value = "${goal.progress.toInt()}%"
        val progressLabel = String.format(resources.getString(R.string.progresses), value)
        val valueFinal = value.setTextFont(
            ResourcesCompat.getFont(requireContext(), R.font.sf_pro_text_semi_bold),
            progressLabel
        )

        var colorId = R.color.rv_item_date_text_color
        if (goal.status == "Completed" || goal.status == "On Hold") {
            colorId = R.color.text_light
        }
        binding.tvLabel1.setTextColor(ContextCompat.getColor(requireContext(), colorId))
        binding.tvLabel1.text = valueFinal
    }

    /**
     * The `when` branches are checked in order, so read-only wins over every sharing state, and
     * owner-and-shared-with-me wins over collaborator. Only the read-only branch hides the more
     * icon and the add buttons and tints the container. The other branches show the badge with
     * their own label and tint, or hide it when the goal is not shared.
     */
    private fun checkGoalStatus(goal: Goal) {
        when {
            goal.isReadOnly -> {
                binding.goalStatusTv.text = requireContext().getString(R.string.shared)
                binding.goalStatusTv.visibility = View.VISIBLE
                binding.goalPlanMoreIv.visibility = View.GONE
                binding.goalStatusTv.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mystic)
                binding.goalPlanContainer.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(), R.color.red_only_item_background_color
                    )
                )
                binding.goalPlanAddMilestoneBtn.visibility = View.GONE
                binding.goalPlanAddActivityBtn.visibility = View.GONE
                binding.goalPlanAddRoutineBtn.visibility = View.GONE
                binding.goalPlanTextTv.visibility = View.GONE
            }
            goal.isOwner && goal.isSharedWithMe -> {
                binding.goalStatusTv.text = requireContext().getString(R.string.assigned)
                binding.goalStatusTv.visibility = View.VISIBLE
                binding.goalStatusTv.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.scotch_mist)
                binding.goalPlanAddMilestoneBtn.visibility = View.VISIBLE
                binding.goalPlanAddActivityBtn.visibility = View.VISIBLE
                binding.goalPlanAddRoutineBtn.visibility = View.VISIBLE
                binding.goalPlanTextTv.visibility = View.VISIBLE
            }
            goal.isCollaborator -> {
                binding.goalStatusTv.text = requireContext().getString(R.string.collaborating)
                binding.goalStatusTv.visibility = View.VISIBLE
                binding.goalStatusTv.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mabel)
                binding.goalPlanAddMilestoneBtn.visibility = View.VISIBLE
                binding.goalPlanAddActivityBtn.visibility = View.VISIBLE
                binding.goalPlanAddRoutineBtn.visibility = View.VISIBLE
                binding.goalPlanTextTv.visibility = View.VISIBLE
            }
            goal.isSharedByMe -> {
                binding.goalStatusTv.text = requireContext().getString(R.string.owner)
                binding.goalStatusTv.visibility = View.VISIBLE
                binding.goalStatusTv.backgroundTintList =
                    ContextCompat.getColorStateList(requireContext(), R.color.mabel)
                binding.goalPlanAddMilestoneBtn.visibility = View.VISIBLE
                binding.goalPlanAddActivityBtn.visibility = View.VISIBLE
                binding.goalPlanAddRoutineBtn.visibility = View.VISIBLE
                binding.goalPlanTextTv.visibility = View.VISIBLE
            }
            else -> {
                binding.goalStatusTv.visibility = View.GONE
                binding.goalPlanAddMilestoneBtn.visibility = View.VISIBLE
                binding.goalPlanAddActivityBtn.visibility = View.VISIBLE
                binding.goalPlanAddRoutineBtn.visibility = View.VISIBLE
                binding.goalPlanTextTv.visibility = View.VISIBLE
            }
        }
        // The coach mark for the more icon is registered only when that icon is visible, i.e. the
        // goal is not read-only.
        if (binding.goalPlanMoreIv.visibility == View.VISIBLE) {
            val coachMark = CoachMarkModel(
                binding.goalPlanMoreIv,
                requireContext().getString(R.string.edit_goal_add_milestones_share_goal),
                getViewPosition("GPF_BURGER"),
                Page.PageNames.GoalPlanFragment
            )
            CoachMarkController.coachMarkViewList(coachMark)
        }

        // Tapping the sharing badge opens the share dialog for this goal. A badge hidden with
        // `GONE` receives no taps.
        binding.goalStatusTv.setOnClickListener {
            OpenDialog.openShareItemDialog(goal, GoalShareItemClickListener(this))
        }
    }

    /**
     * Property initializers run at construction, so these listeners already exist when
     * `onViewCreated` hands them to the adapter, even though they are declared further down.
     */
    private val onCellClickListener = GoalPlanFragmentOnCellClickListener(this)

    private val noteCellListener = GoalPlanFragmentNoteCellListener(this)

    private val diaryCellListener = GoalPlanFragmentDiaryCellListener(this)

    /**
     * The destination screen reads its task and `ADD_ACTIVITY` mode from the shared
     * `activityDetailsViewModel`, so both are set before navigating.
     */
    fun createActivity(task: Task) {
        activityDetailsViewModel.setTask(task)
        activityDetailsViewModel.state = ActivityDetailState.ADD_ACTIVITY
        navigateToFragment(
            R.id.goalPlanFragment,
            R.id.goalsPlanFragment_to_activityDetailsFragment
        )
    }

    /**
     * Same as `createActivity`, but in `ADD_ROUTINE` mode.
     */
    private fun createRoutine(task: Task) {
        activityDetailsViewModel.setTask(task)
        activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
        navigateToFragment(
            R.id.goalPlanFragment,
            R.id.goalsPlanFragment_to_activityDetailsFragment
        )
    }

    /**
     * Applies one color and alpha to the title, note, week and date texts. Paint flags are
     * replaced on the title only.
     */
    private fun goalCompleteViewUpdate(color: Int, alfa: Float, flag: Int) {
        binding.goalPlanTitleTv.setTextColor(color)
        binding.goalPlanTitleTv.alpha = alfa
        binding.goalPlanTitleTv.paintFlags = flag
        binding.goalPlanNoteTv.setTextColor(color)
        binding.goalPlanNoteTv.alpha = alfa
        binding.goalPlanWeekTv.setTextColor(color)
        binding.goalPlanWeekTv.alpha = alfa
        binding.goalPlanDateTv.setTextColor(color)
        binding.goalPlanDateTv.alpha = alfa
    }

    /**
     * Listeners are unregistered before the binding is cleared, and `super` runs last.
     */
    override fun onDestroyView() {
        CoachMarkController.removePage(Page.PageNames.GoalPlanFragment)
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }

    /**
     * When the timeline reports an update on a new day, the screen navigates to itself with the
     * same arguments. `popUpTo` with inclusive true removes the current entry, so the screen is
     * rebuilt for the new date rather than stacked. For example, created on day 120 and notified
     * on day 121, it rebuilds once and stores 121.
     */
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val purrentSelectedDay = Date().removeTime()?.dayOfYear
            // The `activity != null` check skips navigation while the fragment is detached.
            if (purrentSelectedDay != selectedDay && activity != null) {
                navController?.navigate(
                    R.id.goalPlanFragment,
                    arguments,
                    NavOptions.Builder().setPopUpTo(R.id.goalPlanFragment, true).build()
                )
                selectedDay = purrentSelectedDay
            }
        }
    }

    /**
     * Confirmation dialog whose Yes button runs the given action; No only closes it.
     */
    internal fun openDeleteDialog(message: String, positiveOnClick: () -> Unit) {
        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(getString(R.string.delete))
            .setMessage(message)
            .setPositiveButton(getString(R.string.yes)) { _, _ -> positiveOnClick() }
            .setNegativeButton(getString(R.string.no)) { _, _ -> }.create().show()
    }

    /**
     * The tracking history screen receives the habit task's id under the `habit_task_object_id`
     * key.
     */
    internal fun openTrackingHistoryPage(task: Task) {
        navigateToFragment(
            R.id.goalPlanFragment,
            R.id.goalsPlanFragment_to_trackingHistoryFragment,
            bundleOf(
                Pair(
                    "habit_task_object_id",
                    task.objectId
                )
            )
        )
    }

    /**
     * Does nothing for a null goal.
     */
    internal fun openMyResultsPage(goal: Goal?) {
        if (goal != null) {
            val arguments = Bundle()
            arguments.putLong("goalObjectID", goal.objectId)
            navigateToFragment(
                R.id.goalPlanFragment,
                R.id.goalsPlanFragment_to_goalResultFragment,
                arguments
            )
        }
    }

    /**
     * The related-tasks question appears only when completing a milestone that has tasks. Yes
     * completes the milestone, then its tasks. Reopening never changes the tasks.
     */
    internal fun completeMilestoneFlow(milestone: Goal) {
        if (milestone.status != "Completed" && goalPlanViewModel.milestoneTasks(milestone).isNotEmpty()) {
            showDialog(
                requireContext(),
                getString(R.string.complete_milestone),
                getString(R.string.mark_completed_related_tasks),
                getString(R.string.yes),
                getString(R.string.no),
                {
                    completeMilestone(milestone)
                    goalPlanViewModel.completeRelatedTasks(milestone)
                },
                {
                    completeMilestone(milestone)
                }
            )
        } else {
            completeMilestone(milestone)
        }
    }

    private fun completeMilestone(milestone: Goal) {
        if (milestone.status != "Completed") {
            milestone.status = "Completed"
            // Formatting to MM/dd/yyyy and parsing back leaves only the calendar day. `toDate` can
            // yield null here, unlike the other path.
            milestone.completedDate = Calendar.getInstance().time.toStringFormat("MM/dd/yyyy").toDate()
            // The target value is added before saving, while `completedDate` is the day whose
            // progress record it goes into.
            val parentGoal = milestone.parentGoal
            addTargetValueInResult(milestone, parentGoal)
            goalPlanViewModel.playAudioComplete(requireContext())

            if (PrefManager.saveMotivation && congratulationViewModel.showMotivationBanner(milestone)) {
                CompleteMilestoneMotivation(3_000, this).start()
            }
        } else {
            // Reopening keeps `completedDate`; `removeTargetValueFromResult` needs it to find the
            // progress record of the day the milestone was completed.
            milestone.status = ""
            val parentGoal = milestone.parentGoal
            removeTargetValueFromResult(milestone, parentGoal)
        }
        // The milestone is saved after its progress record has been changed, in both directions.
        goalPlanViewModel.saveItem(milestone)
    }

    /**
     * The sub-task screen reads its parent task from the shared `activityDetailsViewModel`.
     */
    private fun addSubTaskClick(currentTask: Task) {
        activityDetailsViewModel.setTask(currentTask)
        navigateToFragment(R.id.goalPlanFragment, R.id.goalsPlanFragment_to_subTaskDetailFragment)
    }

    /**
     * Sub-task checkbox changes from the list are saved through the shared `subTaskViewModel`.
     */
    override fun changeSubTaskStateListener(subTasks: SubTasks) {
        subTaskViewModel.saveSateSubTask(subTasks)
    }

    /**
     * A null task is ignored.
     */
    override fun setOnSubTaskItemClickListener(task: Task?) {
        if (task != null) {
            addSubTaskClick(task)
        }
    }

    /**
     * Reads `hasGPTPlan` each time the menu is built. The accept, reject and GPT response handlers
     * change the flag before calling `ensureMenu`, so the review menu and the normal menu swap.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (hasGPTPlan) {
            inflater.inflate(R.menu.goals_plan_gpt_options, menu)
        } else {
            inflater.inflate(R.menu.goals_plan, menu)
        }
    }

    /**
     * Returns true for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                val mainActivity = getMainActivity()
                getMainActivity()?.getBottomNav()?.selectedItemId = R.id.navigation_goals
            }
            R.id.stats -> {
                navigateToFragment(
                    R.id.goalPlanFragment,
                    R.id.goalsPlanFragment_to_goalStatsFragment,
                    bundleOf(Pair("goalObjectID", goalObjectID))
                )
            }
            R.id.display_options -> {
                displayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
            }
            // Accepting keeps the generated items, marks the goal with `hasAcceptedGPTPlan`, saves
            // it and restores the normal title, menu and buttons. Then a non-cancelable finalize
            // dialog appears. Its OK leads to sign-up only during onboarding with a temporary
            // username; otherwise it just closes.
            R.id.accept -> {
                AnalyticsUtils.sendEvent(
                    AnalyticsUtils.AnalyticsEvents.GPTActionPlanAccept,
                )
                hasGPTPlan = false
                goalPlanViewModel.goal?.hasAcceptedGPTPlan = true
                goalPlanViewModel.goal?.let { goalPlanViewModel.saveItem(it) }
                setTitle(R.string.my_plan)
                ensureMenu()
                binding.goalPlanTextTv.visibility = View.VISIBLE
                binding.bottomButtonsContainer.visibility = View.VISIBLE
                openGPTFinalizeDialog(
                    getString(R.string.finalize_schedule),
                    getString(R.string.finalize_schedule_message)) {
                    if (onBoardingViewModel.isOnBoardingProcess()) {
                        if (!PrefManager.getTempUsername().isNullOrEmpty()) {
                            // The goals tab is stored as the final destination before the sign-up
                            // screen opens.
                            onBoardingViewModel.setFinalDestinationId(R.id.navigation_goals)
                            navigateToFragment(
                                R.id.goalPlanFragment,
                                R.id.goalsPlanFragment_to_signUpFragment
                            )
                        }
                    }
                }

            }
            // Rejecting deletes the generated plan and restores the normal screen without a
            // dialog. During onboarding with a temporary username, it goes straight to sign-up.
            R.id.reject -> {
                AnalyticsUtils.sendEvent(
                    AnalyticsUtils.AnalyticsEvents.GPTActionPlanReject,
                )
                hasGPTPlan = false
                goalPlanViewModel.deleteGPTGeneratedPlan()
                setTitle(R.string.my_plan)
                ensureMenu()
                binding.goalPlanTextTv.visibility = View.VISIBLE
                binding.bottomButtonsContainer.visibility = View.VISIBLE
                if (onBoardingViewModel.isOnBoardingProcess()) {
                    if (!PrefManager.getTempUsername().isNullOrEmpty()) {
                        onBoardingViewModel.setFinalDestinationId(R.id.navigation_goals)
                        navigateToFragment(
                            R.id.goalPlanFragment,
                            R.id.goalsPlanFragment_to_signUpFragment
                        )
                    }
                }
            }
        }
        return true
    }

    /**
     * Before the upgrade dialog appears, a subscription_impression event is sent through the
     * Singular SDK. The dialog's own message goes as `triggered_by` and this screen's event name
     * as `previous_screen`. The dialog cannot be dismissed without OK, which opens the upgrade
     * page with the same bundle.
     */
    private fun openDialog(appName: String, message: String) {
        // Singular Manual Events
        val arguments = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        val data = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            put("triggered_by", arguments.getString("triggered_by"))
            put("previous_screen", arguments.getString("previous_screen"))
        }
        Singular.eventJSON("subscription_impression", data)

        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(appName)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.goalPlanFragment,
                    R.id.goalsPlanFragment_to_accountStatusFragment,
                    R.id.goalsPlanFragment_to_accountStatusNewFragment,
                    arguments
                )
            }.create().show()
    }

    /**
     * Adds a completed milestone's quantitative target to the parent goal's progress record for
     * today, or creates that record. Milestones without a target are skipped. Units are compared
     * only when both are non-empty, and must then match exactly, case included. For example, a
     * target of 10 turns a record of 25 into 35; with no record, a new one starts at 10.
     */
    private fun addTargetValueInResult(milestone: Goal?, goal: Goal?) {
        if (milestone == null || goal == null) {
            return
        }
        if (milestone.quantitativeTarget != 0.0) {
            // when both goals have units, they must match
            if (!goal.unitObject?.name.isNullOrEmpty() &&
                !milestone.unitObject?.name.isNullOrEmpty() &&
                !goal.unitObject?.name.equals(milestone.unitObject?.name ?: return, false)
            ) {
                return
            }
            // Today's date string is used both to look up the record (after parsing) and to create
            // a new one, so both refer to the same day.
            val date = Calendar.getInstance().time.toStringFormat("MM/dd/yyyy")
            val goalResult = goalPlanViewModel.getGoalProgress(goal, date.toDate() ?: return)
            if (goalResult != null) {
                goalResult.progress += milestone.quantitativeTarget
                goalPlanViewModel.saveGoalProgress(goalResult)
            } else {
                val resultItem = GoalProgress(
                    goal.objectId,
                    milestone.quantitativeTarget,
                    date
                )
                goalPlanViewModel.saveGoalProgress(resultItem)
            }
        }
    }

    /**
     * Reverses `addTargetValueInResult` on the record of the milestone's completion day, using the
     * same unit rule. Nothing happens when that record is missing. The result is clamped at zero:
     * a record of 4 minus a target of 10 is saved as 0.
     */
    private fun removeTargetValueFromResult(milestone: Goal?, goal: Goal?) {
        if (milestone == null || goal == null) {
            return
        }
        if (milestone.quantitativeTarget != 0.0 && milestone.completedDate != null) {
            // when both goals have units, they must match
            if (!goal.unitObject?.name.isNullOrEmpty() &&
                !milestone.unitObject?.name.isNullOrEmpty() &&
                !goal.unitObject?.name.equals(milestone.unitObject?.name ?: return, false)
            ) {
                return
            }
            val goalResult = goalPlanViewModel.getGoalProgress(goal, milestone.completedDate ?: return)
            if (goalResult != null) {
                goalResult.progress -= milestone.quantitativeTarget
                if (goalResult.progress < 0) {
                    goalResult.progress = 0.0
                }
                goalPlanViewModel.saveGoalProgress(goalResult)
            }
        }
    }

    /**
     * Checks the Free plan using only the current account, without the authorized-plan fallback.
     * Then it checks the monthly request allowance, and only then asks for confirmation. Declining
     * does nothing.
     */
    private fun generateActionPlanChatGPT() {
        if (Account.currentAccount()?.plan == Account.Plan.Free) {
            val title = getString(R.string.ask_chatgpt_title)
            val message = getString(R.string.ask_gpt_upgrade_message)
            openGPTUpgradeDialog(title, message)
            return
        }

        // A count of zero or less ends the flow with a toast instead of a request.
        if (gptViewModel.numberOfRemainingGoalPlans() <= 0) {
            Toast.makeText(requireContext(),
                getString(R.string.you_ve_reached_our_limit_of_requests_per_month), Toast.LENGTH_LONG)
                .show()
            return
        }

        val title = getString(R.string.action_plan)
        val message = getString(R.string.would_you_like_to_use_chatgpt_to_create_a_detailed_action_plan_for_this_goal)

        openGPTDialog(title, message, {
            generateGoalPlan()
        }, {
            // Nothing
        })
    }

    /**
     * Expects `goalsLiveData` to already hold a goal; the `!!` throws otherwise. The ChatGPT
     * button that leads here is made visible only from that LiveData's observer. The loading
     * dialog shown here is dismissed in the response handler registered in `setupGPTHandlers`.
     */
    private fun generateGoalPlan() {
        val data = JSONObject().apply {
            put("name", goalPlanViewModel.goalsLiveData.value!!.name)
        }
        AnalyticsUtils.sendEventWithProps(
            AnalyticsUtils.AnalyticsEvents.GPTActionPlan,
            data
        )
        loadingDialogFragment.setTitle(getString(R.string.creating_an_action_plan))
        loadingDialogFragment.setSubTitle(getString(R.string.please_wait_this_would_take_a_minute))
        loadingDialogFragment.show(requireActivity().supportFragmentManager, "LoadingDialogFragment")
        gptViewModel.generateGoalPlanForGoal(goalPlanViewModel.goalsLiveData.value!!)
    }

    /**
     * Registers the ChatGPT callbacks once per view creation; the ProductivityWizard flavor
     * registers none. The state callback reports problems with toasts. The data callback puts the
     * screen into review mode when the plan is not empty.
     */
    private fun setupGPTHandlers() {
        if (ApplicationUtil.getFlavor() == "ProductivityWizard") return
        gptViewModel.setOnGPTState { state ->
            when (state) {
                // Success needs no action here; the generated items arrive through the data
                // callback below.
                GPTResponse.Success -> {
                }
                GPTResponse.Empty -> {
                    Toast.makeText(
                        requireContext(), getString(R.string.your_goal_is_not_descriptive_enough),
                        Toast.LENGTH_LONG
                    ).show()
                }
                GPTResponse.Error -> {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.something_went_wrong), Toast.LENGTH_LONG
                    ).show()
                }
                GPTResponse.Failure -> {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.error_message_network_unavailable), Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        // A non-empty list is saved as the goal's related objects and switches the screen into
        // review mode, then the list is refreshed. The loading dialog is dismissed whether or not
        // a plan arrived. `dismissAllowingStateLoss` does not throw when the state has already
        // been saved.
        gptViewModel.setOnGPTDataActionPlanGPTResponse { relatedList ->
            if (relatedList != null && relatedList.isNotEmpty()) {
                hasGPTPlan = true
                goalPlanViewModel.saveSmartGoalRelatedObjects(relatedList)
                setTitle(R.string.review_plan)
                ensureMenu()
                binding.goalPlanTextTv.visibility = View.GONE
                binding.bottomButtonsContainer.visibility = View.GONE
                goalPlanViewModel.refreshData()
            }
            loadingDialogFragment.dismissAllowingStateLoss()
        }
    }

    /**
     * Two-choice dialog: ask ChatGPT, or create the plan yourself.
     */
    private fun openGPTDialog(title: String, message: String, callbackPositive: () -> Unit, callbackNegative: () -> Unit) {
        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.yes_ask_chatgpt)) { _, _ ->
                callbackPositive()
            }
            .setNegativeButton(getString(R.string.no_i_ll_create_it_myself)) { _, _ ->
                callbackNegative()
            }.create().show()
    }

    /**
     * Sends the same subscription_impression event as `openDialog`. Unlike that dialog, this one
     * can be dismissed and offers Cancel.
     */
    private fun openGPTUpgradeDialog(title: String, message: String) {
        // Singular Manual Events
        val arguments = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )
        val data = JSONObject().apply {
            put("layout", "Upgrade Account Popup")
            put("triggered_by", arguments.getString("triggered_by"))
            put("previous_screen", arguments.getString("previous_screen"))
        }
        Singular.eventJSON("subscription_impression", data)

        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.upgrade)) { _, _ ->
                openUpgradeAccountPage(
                    R.id.goalPlanFragment,
                    R.id.goalsPlanFragment_to_accountStatusFragment,
                    R.id.goalsPlanFragment_to_accountStatusNewFragment,
                    arguments
                )
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
            }.create().show()
    }

    /**
     * Cannot be dismissed without OK, so the finalize step always runs through `positiveOnClick`.
     */
    private fun openGPTFinalizeDialog(title: String, message: String, positiveOnClick: () -> Unit) {
        AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getString(R.string.ok)) { _, _ -> positiveOnClick() }.create().show()
    }

    // SocialMail Implementation

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // The plan list is the view that send/print captures.
        callback.onResult(binding.goalPlanRv)
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.my_plan)
    }

    /**
     * Builds the shared text from the goal, its uncompleted milestones and its uncompleted
     * activities, using HTML breaks or newlines. For example, plain text with one milestone and
     * one task gives: goal, "\n\n\n", Milestones, "\n\n", milestone, "\n\n", "\n", Activities,
     * "\n\n", task, "\n\n".
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        var messageBody = ""
        val goal = goalPlanViewModel.goal
        messageBody += goal?.let { Goal.textOfGoal(it, isHTML) }

        val milestones = goalPlanViewModel.uncompletedMilestones()
        if (milestones.isNotEmpty()) {
            messageBody += if (isHTML) "<br><br><br>" else "\n\n\n"
            messageBody += if (isHTML) "<label style='font-family:Avenir-Medium;'>" + getString(R.string.milestones) + "</label>"
                           else getString(R.string.milestones)
            messageBody += if (isHTML) "<br><br>" else "\n\n"
            for (milestone in milestones) {
                messageBody += Goal.textOfGoal(milestone, isHTML)
                messageBody += if (isHTML) "<br><br>" else "\n\n"
            }
        }

        // Activities need only one extra break after milestones, because each milestone already
        // ends with two. Without milestones they get three, matching the gap after the goal.
        val tasks = goalPlanViewModel.uncompletedTasks()
        if (tasks.isNotEmpty()) {
            messageBody += if (milestones.isEmpty()) {
                if (isHTML) "<br><br><br>" else "\n\n\n"
            } else {
                if (isHTML) "<br>" else "\n"
            }
            messageBody += if (isHTML) "<label style='font-family:Avenir-Medium;'>" + getString(R.string.activities) + "</label>"
                            else getString(R.string.activities)
            messageBody += if (isHTML) "<br><br>" else "\n\n"

            for (task in tasks) {
                messageBody += Task.textOfTask(task, true, isHTML)
                messageBody += if (isHTML) "<br><br>" else "\n\n"
            }
        }

        return messageBody
    }

    /**
     * The upgrade page armed in `onCreate` is shown once: the flag is cleared before the page is
     * opened.
     */
    override fun onStop() {
        super.onStop()
        if (onBoardingViewModel.showUpgradeOptions) {
            onBoardingViewModel.showUpgradeOptions = false
            (activity as MainActivity).showUpgradeOptionsPage()
        }
    }
}
