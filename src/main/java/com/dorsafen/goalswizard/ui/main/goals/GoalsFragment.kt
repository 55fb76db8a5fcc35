/*
 * Drives the goals list screen. A RecyclerView is fed by the shared goals view model and offers
 * drag reordering, a swipe menu, a per-goal context menu and an options menu, and each of these
 * routes to helpers that change the goal in place, ask for confirmation, or navigate under
 * navigation_goals. Before any paid-only action the plan is read from the current account, falling
 * back to the account manager's authorized plan, and a blocked action opens an upgrade prompt
 * instead. GPT requests store their target goal in the goals view model and show a shared loading
 * dialog, and they finish in callbacks registered once in setupGPTHandlers. The binding and
 * listener registrations last from view creation to onDestroyView, while the dialog fragments and
 * menu id last for the fragment's whole life.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.GPT.GPTResponse
import com.dorsafen.goalswizard.GPT.GPTViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalsBinding
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.dialogs.LoadingDialogFragment
import com.dorsafen.goalswizard.dialogs.SmartGoalOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.ui.main.guide.MiniGuideType
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.utils.duplicateGoal
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.viewmodels.CongratulationViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizardenums.GoalDetailState
import java.util.Date
import org.json.JSONObject

/**
 * Also serves as the SocialShareInterface source for the send/print flow, supplying a view built
 * from the list adapter, a subject and a text body.
 */
class GoalsFragment : BaseFragment(true), SocialShareInterface {

    /**
     * Non-null only between onCreateView and onDestroyView; binding reads it with !!, so touching
     * binding outside that window throws.
     */
    private var _binding: FragmentGoalsBinding? = null
    private val binding get() = _binding!!

    /**
     * Activity-scoped, so state and goals set on these before navigating are held by instances the
     * activity owns and outlive this fragment.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val goalsViewModel: GoalsViewModel by activityViewModels()
    private val goalDetailsViewModel: GoalDetailsViewModel by activityViewModels()
    /**
     * Scoped to this fragment only, so their state and registered callbacks go away with it.
     */
    private val congratulationViewModel: CongratulationViewModel by viewModels()
    private val gptViewModel: GPTViewModel by viewModels()
    /**
     * Created once with the fragment and reused for every show; its content is overwritten before
     * each show.
     */
    private val imageDialogFragment = ImageDialogFragment.newInstance()
    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()
    /**
     * The tag given to restoredDialog is the same one used when the dialog is shown.
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }
    private val loadingDialogFragment by restoredDialog("LoadingDialogFragment") {
        LoadingDialogFragment.newInstance()
    }
    private val smartGoalOptionsDialogFragment = SmartGoalOptionsDialogFragment.newInstance()
    /**
     * Menu resource inflated by onCreateOptionsMenu, chosen once in onCreate by build flavor.
     */
    private var menuId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Given the activity's fragment manager, not this fragment's child manager.
        congratulationViewModel.setFragmentManager(requireActivity().supportFragmentManager)

        // Set only once because the same context menu instance serves every goal; only title,
        // object and items change per show.
        contextMenuDialogFragment.headerIconId = R.drawable.ic_goal_gray

        // Only the flavor tested here gets the goals menu; every other flavor gets goals_sw_pw.
        menuId = if (ApplicationUtil.flavor == "GoalsWizard") R.menu.goals else R.menu.goals_sw_pw
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.my_goals)

        _binding = FragmentGoalsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered here and removed in onDestroyView, so the day-change check runs only while
        // the view exists.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MyGoalsView)
        CoachMarkController.addPage(requireActivity(), Page.PageNames.GoalsFragment)

        // Back key returns to the Today screen
        view.isFocusableInTouchMode = true
        // The view must be focusable and focused for its key listener to receive the back key.
        view.requestFocus()
        view.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Pops back to the Today destination and keeps it on the stack (inclusive false);
                // returning true consumes the key so no other back handling runs.
                navController?.popBackStack(R.id.navigation_today, false)
                true
            } else {
                false
            }
        }

        // Share taps from the list act only on Goal objects; other IShareObject types are ignored.
        val shareDialog = object : ShareItemDialog.ShareItemClickListener {
            override fun edit(any: IShareObject) {
                if (any is Goal) {
                    shareGoal(any)
                }
            }
        }

        val trackClick = object : MyGoalsItemClickListener {
            override fun trackingItemClick(goal: Goal) {
                openMyResultsPage(goal)
            }
        }
        // The adapter receives the share and tracking listeners at construction; the remaining
        // listeners are set below.
        val adapter = GoalsAdapter(shareDialog, trackClick)

        // Drag-to-reorder helper; a second ItemTouchHelper for the swipe menu is attached to the
        // same list further down.
        val callback = ItemMoveCallback(adapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(binding.rvGoals)
        binding.rvGoals.adapter = adapter

        adapter.setOnContextMenuClickListener { goal ->
            showGoalContextMenu(goal)
        }

        adapter.setOnIconClickListener { goal ->
            val account = Account.currentAccount()

            val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
            // Free-plan users can still open an image that already exists, but are sent to the
            // upgrade prompt when the goal has none.
            if (plan == Account.Plan.Free && goal.imageFile == null) {
                val appname = ApplicationUtil.string.appNamePro
                val message = getString(R.string.add_image_payment_message, ApplicationUtil.string.advancedOrPremium)
                openDialog(appname, message)

                return@setOnIconClickListener
            }

            showImageDialog(goal)
        }

        // Receives the list order after a drag and passes it to the view model to store as order
        // indexes.
        adapter.dataPosChangedListener {
            goalsViewModel.setGoalsOrderIndexData(it)
        }
        adapter.setOnItemClickListener { goal ->
            viewGoal(goal)
        }
        // Opens the upgrade page directly with a fixed trigger text and does not send the
        // impression event that openDialog sends.
        adapter.setOnFooterClickListener {
            val bundle = bundleOf("triggered_by" to "Your Free account is limited to 3 Goals",
                "previous_screen" to screenEventName)
            openUpgradeAccountPage(R.id.navigation_goals,
                R.id.action_goalsFragment_to_accountStatusFragment,
                R.id.action_goalsFragment_to_accountStatusNewFragment,
                bundle)
        }
        // Registered before any GPT request can be started from the context menu below.
        setupGPTHandlers()
        contextMenuDialogFragment.setOnClickListener { objectInstance, menuItem ->
            val goal = objectInstance as? Goal ?: return@setOnClickListener

            when (menuItem.itemId) {
                R.id.view -> {
                    viewGoal(goal)
                }
                R.id.edit -> {
                    // The mode is set on the shared view model before the goal and before
                    // navigating.
                    goalDetailsViewModel.state = GoalDetailState.EDIT_GOAL
                    goalDetailsViewModel.setGoal(goal)

                    navigateToFragment(
                        R.id.navigation_goals,
                        R.id.action_goalsFragment_to_goalDetailsFragment
                    )
                }

                R.id.share -> {
                    shareGoal(goal)
                }

                R.id.delete -> {
                    openDeleteDialog(goal)
                }

                R.id.complete -> {
                    completeGoalPopup(goal)
                }
                R.id.track -> {
                    openMyResultsPage(goal)
                }
                R.id.pause -> {
                    holdGoalPopup(goal)
                }
                R.id.duplicate_goal -> {
                    duplicate(goal)
                }
                R.id.chatGPT -> {
                    gptGenerationProcessing(goal)
                }
            }

            // Runs for every item id, recognised or not, so each click closes the menu.
            contextMenuDialogFragment.dismiss()
        }

        // Swipe menu for Goal list
        val swipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvGoals)
        // Attached to rvGoals alongside the drag helper above.
        val touchHelperSwipeMenu = ItemTouchHelper(swipeMenu)
        touchHelperSwipeMenu.attachToRecyclerView(binding.rvGoals)

        // Touch-down events gathered by the main view model are forwarded so the swipe menu sees
        // each new touch; other actions and nulls are dropped.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner, { motionEvent ->
            if (motionEvent != null && motionEvent.action == MotionEvent.ACTION_DOWN) {
                swipeMenu.onActionDown(motionEvent)
            }
        })

        swipeMenu.setOnClickListener { item, position ->
            val objectModel = (adapter.getObject(position) as? GoalStatsAdapterModel) ?: return@setOnClickListener
            val goal = objectModel.goal ?: return@setOnClickListener

            when (item.itemId) {
                R.id.complete -> {
                    completeGoalPopup(goal)
                }
                // Uncomplete skips the confirmation popup and toggles the status at once.
                R.id.uncomplete -> {
                    completeSwitch(goal)
                }
                R.id.delete -> {
                    // Swipe delete uses the shared delete dialog with DeleteGoalListener, while
                    // the context menu uses openDeleteDialog.
                    StandardDialogsUtils.deleteMoveItem(requireContext(), getString(R.string.goal), DeleteGoalListener(this, goal, adapter))
                }
            }
        }

        goalsViewModel.dataSetLiveData.observe(viewLifecycleOwner, { dataSet ->
            adapter.notifyItemRangeRemoved(0, dataSet.size)
            // The adapter is told the old rows are removed before the new data set replaces them.
            adapter.setDataSet(dataSet)

            // An empty data set shows the tap-to-add hint; the progress bar is hidden on the first
            // delivery and stays hidden.
            binding.tapToAddGoalTv.visibility = if (dataSet.isNotEmpty()) View.GONE else View.VISIBLE
            binding.loadGoalPb.visibility = View.GONE
        })

        binding.tapToAddGoalTv.setOnClickListener { addGoal() }

        // Display options actions
        displayOptionsDialogFragment.setOnClickListener { menuItem ->
            when (menuItem.id) {
                // Menu item ids are Long here, so resource ids are converted with toLong() before
                // matching; any id not listed falls to the view model's menu manager.
                R.id.display_options_goals_button_learn_more.toLong() -> {
                    // Learn more opens the page before dismissing; the other two items dismiss
                    // first.
                    openWebPage()
                    displayOptionsDialogFragment.dismiss()
                }

                R.id.display_options_goals_button_send_print.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    // This fragment is passed as the SocialShareInterface source.
                    openPrintDialog(this)
                }

                R.id.display_options_goals_button_mini_guide.toLong() -> {
                    displayOptionsDialogFragment.dismiss()
                    openMiniGuides()
                }

                else -> goalsViewModel.menuManager.itemClick(menuItem)
            }
        }

        // Keeps the dialog's items in step with the view model even while the dialog is not
        // showing.
        goalsViewModel.displayOptionsLiveData.observe(viewLifecycleOwner, { list ->
            displayOptionsDialogFragment.menuItemsLiveData.value = list
        })

        // The plus button, the tap-to-add text and the plus menu item all go through addGoal.
        movePlusButton(binding.plusButton, binding.plusButtonContainer) { addGoal() }
    }

    private fun openMiniGuides() {
        navigateToFragment(
            R.id.navigation_goals,
            R.id.action_goalsFragment_to_miniGuideFragment,
            bundleOf("GUIDE_TYPE" to MiniGuideType.Goals))
    }

    /**
     * The goal plan screen receives only the object id under goalObjectID; openMyResultsPage uses
     * the same key for a different destination.
     */
    private fun viewGoal(goal: Goal) {
        val args = Bundle()
        args.putLong("goalObjectID", goal.objectId)
        navigateToFragment(
            R.id.navigation_goals,
            R.id.action_goalsFragment_to_goalPlanFragment, args
        )
    }

    private fun duplicate(goal: Goal) {
        // Yes copies with related milestones and journals (DUPLICATE_GOAL_FULL), No copies the
        // goal alone; either way the details screen gets a copy from duplicateGoal, never the
        // original.
        fun duplicateGoals(goal: Goal, includeRelatedMilestonesAndJurnals: Boolean) {
            goalDetailsViewModel.state = if (includeRelatedMilestonesAndJurnals) GoalDetailState.DUPLICATE_GOAL_FULL else GoalDetailState.DUPLICATE_GOAL
            goalDetailsViewModel.setGoal(duplicateGoal(goal))

            if (goalDetailsViewModel.state == GoalDetailState.DUPLICATE_GOAL_FULL) {
                // For a full copy, the original goal, not the copy, is given to both view models
                // as the source of related items.
                goalsViewModel.setGoalRelatedTasksAndMilestones(goal)
                goalDetailsViewModel.setGoalToDuplicate(goal)
            }
            navigateToFragment(
                    R.id.navigation_goals,
                    R.id.action_goalsFragment_to_goalDetailsFragment
            )
        }

        // The positive button means a full copy and the negative button a plain one.
        showDialog(requireContext(), 
            getString(R.string.duplicate_goal),
            getString(R.string.duplicate_goal_with_related_object), getString(R.string.yes),
            getString(R.string.no),
            { duplicateGoals(goal, true) },
            { duplicateGoals(goal, false) }
        )
    }

    private fun shareGoal(goal: Goal) {
        val account = Account.currentAccount()

        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        // Only Premium may share; Free and any other plan get the upgrade prompt.
        if (plan != Account.Plan.Premium) {
            val appName = ApplicationUtil.string.appNamePremium
            val message = getString(R.string.to_share_a_goal_please_upgrade_to_app, appName)
            openDialog(appName, message)
        } else {
            navigateToFragment(
                R.id.navigation_goals,
                R.id.action_goalsFragment_to_shareFragment, bundleOf(
                    "objectId" to goal.objectId,
                    "objectType" to "goal",
                    "objectName" to goal.name
                )
            )
        }
    }

    private fun openDeleteDialog(goal: Goal) {
        // Yes deletes at once through goal.delete(); No does nothing.
        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(getString(R.string.delete))
            .setMessage(getString(R.string.are_you_sure_want_to_delete_this_goal))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                goal.delete()
            }
            .setNegativeButton(getString(R.string.no)) { _, _ -> }
            .create()

        dialog.show()
    }

    private fun holdGoalPopup(goal: Goal) {
        // Status is compared against the literal "On Hold". A goal already on hold is switched
        // with no prompt, while any other status asks whether related activities should be held
        // too.
        if (goal.status != "On Hold") {
            showDialog(requireContext(), 
                getString(R.string.pause_goal), getString(R.string.hold_goal_related_activities),
                getString(R.string.yes),
                getString(R.string.no),
                {
                    // Related activities are held before the goal itself is switched.
                    goalsViewModel.holdRelatedActivities(goal)
                    goalsViewModel.holdSwitch(goal)
                },
                {
                    goalsViewModel.holdSwitch(goal)
                })
        } else {
            goalsViewModel.holdSwitch(goal)
        }
    }

    private fun completeGoalPopup(goal: Goal) {
        // Same shape as holdGoalPopup: a goal that is already completed toggles back without a
        // prompt.
        if (goal.status != "Completed") {
            showDialog(requireContext(), 
                getString(R.string.complete_goal),
                getString(R.string.complete_goal_related_objects),
                getString(R.string.yes),
                getString(R.string.no),
                {
                    // Related objects are completed first, then completeSwitch marks and saves the
                    // goal.
                    goalsViewModel.completeRelatedObjects(goal)
                    completeSwitch(goal)
                },
                {
                    completeSwitch(goal)
                })
        } else {
            completeSwitch(goal)
        }
    }

    /**
     * Toggles between "Completed" and an empty status. Uncompleting always clears the status to
     * "", so a goal that was "On Hold" before completion comes back with no status. save() and
     * rateAppDialog() run in both directions.
     */
    private fun completeSwitch(goal: Goal) {
        if (goal.status != "Completed") {
            goal.status = "Completed"
            // Stored without the time part, so it holds only the day.
            goal.completedDate = Date().removeTime()
            // The sound plays only when marking complete, not when uncompleting.
            goalsViewModel.playAudioComplete(requireContext())
            if (PrefManager.saveMotivation) {
                // The banner dialog is considered only when the motivation preference is on and
                // the view model says it should show for this goal.
                if (congratulationViewModel.showMotivationBanner(goal)) {
                    // 3000 ms, so the dialog appears about three seconds after completion.
                    var timer = 3000L
                    // A plain thread does the sleeping so the main thread is not blocked; showing
                    // the dialog must then be posted back to the UI thread.
                    object : Thread() {
                        override fun run() {
                            Thread.sleep(timer)
                            // activity is null once the fragment is detached, so the dialog is
                            // skipped if the user has left during the wait or the state is saved.
                            activity?.runOnUiThread {
                                // Showing a DialogFragment after state is saved throws, hence the
                                // isAdded and isStateSaved checks.
                                if (isAdded && !parentFragmentManager.isStateSaved)
                                CompleteGoalDialogFragment.newInstance().show(parentFragmentManager, "CompleteGoalDialogFragment")
                            }
                        }
                    }.start()
                }
            }
        } else {
            goal.status = ""
            goal.completedDate = null
        }
        goal.save()

        congratulationViewModel.rateAppDialog()
    }

    private fun openWebPage() {
        // WebActivity receives title, page URL, video URL and image id, all from resources.
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.learn_more_title_goals))
        intent.putExtra("url", resources.getString(R.string.learn_more_url_goals))
        intent.putExtra("videoUrl", resources.getString(R.string.intro_my_goals_video_url))
        intent.putExtra("imageId", R.drawable.intro_my_goals)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Drops any items already in the menu before inflating, so only this screen's items
        // appear.
        menu.clear()
        inflater.inflate(menuId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every id, unknown ones included, so each selection is consumed here.
        when(item.itemId) {
            R.id.stats -> {
                navigateToFragment(
                    R.id.navigation_goals,
                    R.id.action_goalsFragment_to_goalStatsFragment
                )
            }

            R.id.projects -> {
                val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
                // Projects are blocked only on Free; the dashboard below is blocked on every plan
                // but Premium.
                if (plan == Account.Plan.Free) {
                    val appName = ApplicationUtil.string.appNamePremium
                    val message = getString(R.string.to_add_custom_categories_and_projects_please_upgrade_to_app, appName)

                    openDialog(appName, message)
                } else {
                    navigateToFragment(
                        R.id.navigation_goals,
                        R.id.action_goalsFragment_to_projectFragment
                    )
                }
            }

            R.id.dashboard -> {
                val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
                if (plan != Account.Plan.Premium) {
                    val appName = ApplicationUtil.string.appNamePremium
                    val message = getString(R.string.share_dashboard_access, ApplicationUtil.string.appNamePremium)

                    openDialog(appName, message)
                } else {
                    navigateToFragment(
                        R.id.navigation_goals,
                        R.id.action_goalsFragment_to_dashboardTipsFragment
                    )
                }
            }

            R.id.display_options -> {
                // Shown on the activity's fragment manager under the tag given to restoredDialog.
                displayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
            }
            R.id.plus -> addGoal()
        }
        return true
    }

    private fun addGoal() {
        val account = Account.currentAccount()

        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        // The limit applies only on Free. For example, with a free limit of 3 and goalsCount 3, 3
        // >= 3 shows the upgrade prompt, while 2 goals opens the categories screen. Paid plans
        // always go to the categories screen.
        val numberOfFree = numberOfFreeItems(LimitedItemsType.GOALS)
        if (plan == Account.Plan.Free) {
            if (goalsViewModel.goalsCount >= numberOfFree) {
                val appName = ApplicationUtil.string.appNamePro
                // The message receives the limit and the app name as format arguments.
                val message = getString(R.string.to_set_more_than_3_goals_please_upgrade_to_app, numberOfFree.toString(), appName)

                openDialog(appName, message)
            } else {
                navigateToFragment(
                    R.id.navigation_goals,
                    R.id.action_goalsFragment_to_goalCategoriesFragment
                )
            }
        } else {
            navigateToFragment(
                R.id.navigation_goals,
                R.id.action_goalsFragment_to_goalCategoriesFragment
            )
        }
    }

    private fun openDialog(appName: String, message: String) {
        // One bundle serves both the impression event and the upgrade page arguments, so both
        // carry the same trigger text and screen name.
        val bundle = bundleOf("triggered_by" to message, "previous_screen" to screenEventName)
        val event = JSONObject()
        event.put("layout", "Upgrade Account Popup")
        event.put("triggered_by", bundle.getString("triggered_by"))
        event.put("previous_screen", bundle.getString("previous_screen"))
        // The impression event is sent as soon as the prompt is built, before the user answers.
        Singular.eventJSON("subscription_impression", event)
        // Only an OK button is offered, and it opens the upgrade page with the same bundle.
        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(appName)
            .setMessage(message)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(R.id.navigation_goals,
                    R.id.action_goalsFragment_to_accountStatusFragment,
                    R.id.action_goalsFragment_to_accountStatusNewFragment,
                    bundle)
            }
            .create()

        dialog.show()
    }

    /**
     * The single context menu instance is reconfigured on every call: the menu is re-inflated,
     * then items are hidden or relabelled for this goal.
     */
    private fun showGoalContextMenu(goal: Goal) {
        contextMenuDialogFragment.headerTitle = goal.name
        contextMenuDialogFragment.objectInstance = goal
        contextMenuDialogFragment.inflateMenu(R.menu.context_menu_goal, requireContext())

        // Collaborators cannot share the goal.
        if (goal.isCollaborator) {
            contextMenuDialogFragment.hideMenuItemById(R.id.share)
        }

        if (ApplicationUtil.flavor == "ProductivityWizard") {
            contextMenuDialogFragment.hideMenuItemById(R.id.chatGPT)
        }

        // GPT is also hidden once a GPT plan was accepted and the goal has milestones; with zero
        // milestones it stays available.
        if (goal.hasAcceptedGPTPlan && goal.milestonesCount != 0L) {
            contextMenuDialogFragment.hideMenuItemById(R.id.chatGPT)
        }

        val account = Account.currentAccount()

        val plan = account?.plan ?: DAL.instance.accountManager.authorizedPlan
        val numberOfFree = numberOfFreeItems(LimitedItemsType.GOALS)
        // Same limit test as addGoal, so duplicate is hidden exactly when adding a goal would be
        // blocked.
        if (plan == Account.Plan.Free) {
            if (goalsViewModel.goalsCount >= numberOfFree) {
                contextMenuDialogFragment.hideMenuItemById(R.id.duplicate_goal)
            }
        }
        contextMenuDialogFragment.setItemTextColor(R.id.delete, ContextCompat.getColor(requireContext(), R.color.red))

        // The if sets the complete label for every status, the when sets it again for "Completed"
        // and "", and only "On Hold" changes the pause label. For example, "On Hold" shows
        // Complete Goal with Reactivate Goal, and any status not listed keeps the inflated pause
        // label.
        if (goal.status != "Completed") {
            contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.complete_goal))
            contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_complete)
        } else {
            contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.uncomplete_goal))
            contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_uncomplete)
        }

        when (goal.status) {
            "Completed" -> {
                contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.uncomplete_goal))
                contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_uncomplete)
            }
            "On Hold" -> {
                contextMenuDialogFragment.setItemText(R.id.pause, getString(R.string.reactivate_goal))
                contextMenuDialogFragment.setItemIcon(R.id.pause, R.drawable.ic_am_reactivate)
            }
            "" -> {
                contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.complete_goal))
                contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_complete)
                contextMenuDialogFragment.setItemText(R.id.pause, getString(R.string.pause_goal))
                contextMenuDialogFragment.setItemIcon(R.id.pause, R.drawable.ic_am_pause)
            }
        }

        contextMenuDialogFragment.show(
            requireActivity().supportFragmentManager,
            "ContextMenuDialogFragment"
        )
    }

    private fun showImageDialog(goal: Goal) {
        // Cleared to null first, so observers see a null before the new file even when the same
        // file is set again.
        imageDialogFragment.fileLiveData.value = null
        // A goal with no image gets a new File keyed by its id and the type "goal".
        imageDialogFragment.fileLiveData.value = goal.imageFile ?: File(objectId = goal.objectId, objectType = "goal")

        imageDialogFragment.show(requireActivity().supportFragmentManager, "ImageDialogFragment")
    }

    private fun gptGenerationProcessing(goal: Goal) {
        val account = Account.currentAccount()
        // Only the account's own plan is read here, with no fallback to the authorized plan, so a
        // null account does not count as Free.
        if (account?.plan == Account.Plan.Free) {
            openGPTUpgradeDialog(getString(R.string.ask_chatgpt_title), getString(R.string.ask_gpt_upgrade_message))

            return
        }

        // Zero or fewer remaining plans stops with a toast before any dialog.
        if (gptViewModel.numberOfRemainingGoalPlans() <= 0) {
            Toast.makeText(requireContext(), getString(R.string.you_ve_reached_our_limit_of_requests_per_month), Toast.LENGTH_LONG).show()

            return
        }

        val title: String
        val message: String
        // Three cases: a SMART goal with no milestones is planned on itself, a SMART goal with
        // milestones is planned on a copy from duplicateExistingGoal, and a non-SMART goal asks
        // for SMART goal options built from its name.
        if (goal.isSMART) {
            title = getString(R.string.action_plan)
            message = if (goal.milestonesCount == 0L) {
                getString(R.string.would_you_like_to_use_chatgpt_to_create_a_detailed_action_plan_for_this_goal)
            } else {
                getString(R.string.would_you_like_to_use_chatgpt_to_create_a_detailed_action_plan_for_this_goal_the_original_goal_will_remain_unchanged)
            }
        } else {
            title = getString(R.string.smart_goal)
            message = getString(R.string.existing_goal_gpt_popup_message)
        }
        openGPTDialog(title, message, {
            if (goal.isSMART) {
                if (goal.milestonesCount == 0L) {
                    // gptSelectedGoal must be set before the request, because the response
                    // handlers read it with !!.
                    goalsViewModel.gptSelectedGoal = goal
                    generateGoalPlan(goal)
                } else {
                    // This copy comes from the view model, unlike the duplicateGoal copy used for
                    // the non-SMART case.
                    val newGoal = goalsViewModel.duplicateExistingGoal(goal)
                    goalsViewModel.gptSelectedGoal = newGoal
                    generateGoalPlan(newGoal)
                }
            } else {
                // Here the stored goal is a copy from duplicateGoal while the request uses only
                // the name; a null name is sent as an empty string.
                goalsViewModel.gptSelectedGoal = duplicateGoal(goal)
                generateSmartGoalProcessing(goal.name ?: "")
            }
        }) {
        }
    }

    /**
     * Sends the analytics event, shows the loading dialog, then starts the request; the SMART goal
     * response handler dismisses the dialog.
     */
    private fun generateSmartGoalProcessing(name: String) {
        val event = JSONObject()
        event.put("name", name)
        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.GPTSmartGoal, event)

        loadingDialogFragment.setTitle(getString(R.string.please_wait))
        loadingDialogFragment.show(requireActivity().supportFragmentManager, "LoadingDialogFragment")
        gptViewModel.generateSMARTGoalsUsing(name)
    }

    /**
     * Like generateSmartGoalProcessing but sets both title and subtitle; the action plan handler
     * dismisses the dialog.
     */
    private fun generateGoalPlan(goal: Goal) {
        val event = JSONObject()
        event.put("name", goal.name)
        AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.GPTActionPlan, event)

        loadingDialogFragment.setTitle(getString(R.string.creating_an_action_plan))
        loadingDialogFragment.setSubTitle(getString(R.string.please_wait_this_would_take_a_minute))
        loadingDialogFragment.show(requireActivity().supportFragmentManager, "LoadingDialogFragment")
        gptViewModel.generateGoalPlanForGoal(goal)
    }

    private fun setupGPTHandlers() {
        // Returns before registering any handler in this flavor, and the context menu hides the
        // GPT item in the same flavor.
        if (ApplicationUtil.flavor == "ProductivityWizard") { return }

        // Empty, Failure and Error each show a different toast; Success does nothing here, since
        // results arrive through the two data handlers below.
        gptViewModel.setOnGPTState {
            when (it) {
                GPTResponse.Empty -> {
                    Toast.makeText(requireContext(), getString(R.string.your_goal_is_not_descriptive_enough), Toast.LENGTH_LONG).show()
                }

                GPTResponse.Failure -> {
                    Toast.makeText(requireContext(), getString(R.string.error_message_network_unavailable), Toast.LENGTH_LONG).show()
                }

                GPTResponse.Error -> {
                    Toast.makeText(requireContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show()
                }

                GPTResponse.Success -> {}
            }
        }

        gptViewModel.setOnGPTDataSmartGoalGPTResponse {
            // dismissAllowingStateLoss is used because the response can arrive after state is
            // saved; the dialog is dismissed whether or not options came back.
            loadingDialogFragment.dismissAllowingStateLoss()

            // A null or empty list only dismisses the loading dialog and shows no message.
            if (!it.isNullOrEmpty()) {
                AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.GPTSmartGoalsView)
                smartGoalOptionsDialogFragment.setDataSet(it)

                // The click listener is reset on every response, so it always belongs to the
                // latest options.
                smartGoalOptionsDialogFragment.setOnClickListener {
                    val event = JSONObject()
                    event.put("goal_name", it.name)
                    AnalyticsUtils.sendEventWithProps(AnalyticsUtils.AnalyticsEvents.GPTSmartGoalsSelectGoal, event)

                    // The chosen option updates the stored goal before that goal is handed to the
                    // details screen in SET_GOAL mode.
                    goalsViewModel.updateSmartGoalFromGPT(it)
                    goalDetailsViewModel.state = GoalDetailState.SET_GOAL
                    goalDetailsViewModel.setGoal(goalsViewModel.gptSelectedGoal!!)

                    navigateToFragment(
                        R.id.navigation_goals,
                        R.id.action_goalsFragment_to_goalDetailsFragment
                    )
                }

                smartGoalOptionsDialogFragment.show(requireActivity().supportFragmentManager, "SmartGoalOptionsDialogFragment")
            }
        }

        gptViewModel.setOnGPTDataActionPlanGPTResponse {
            // Related objects are saved before navigating, and the plan screen receives the stored
            // goal's id with hasGPTPlan set to true.
            if (!it.isNullOrEmpty()) {
                goalsViewModel.saveSmartGoalRelatedObjects(it)
                loadingDialogFragment.dismissAllowingStateLoss()

                val args = Bundle()
                // !! throws if no goal was stored before the request.
                args.putLong("goalObjectID", goalsViewModel.gptSelectedGoal!!.objectId)
                args.putBoolean("hasGPTPlan", true)
                navigateToFragment(
                    R.id.navigation_goals,
                    R.id.action_goalsFragment_to_goalPlanFragment, args
                )
            } else {
                loadingDialogFragment.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * The negative button runs callbackNegative; the only caller passes an empty one.
     */
    private fun openGPTDialog(title: String, message: String, callbackPositive: () -> Unit, callbackNegative: () -> Unit) {
        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.yes_ask_chatgpt)) { _, _ ->
                callbackPositive()
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                callbackNegative()
            }
            .create()

        dialog.show()
    }

    private fun openGPTUpgradeDialog(title: String, message: String) {
        // Same event and bundle as openDialog, but with Upgrade and Cancel buttons.
        val bundle = bundleOf("triggered_by" to message, "previous_screen" to screenEventName)
        val event = JSONObject()
        event.put("layout", "Upgrade Account Popup")
        event.put("triggered_by", bundle.getString("triggered_by"))
        event.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", event)

        val dialog = AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(getString(R.string.upgrade)) { _, _ ->
                openUpgradeAccountPage(R.id.navigation_goals,
                    R.id.action_goalsFragment_to_accountStatusFragment,
                    R.id.action_goalsFragment_to_accountStatusNewFragment,
                    bundle)
            }
            .setNegativeButton(getString(R.string.cancel)) { _, _ -> }
            .create()

        dialog.show()
    }

    override fun onDestroyView() {
        // Listeners are removed before the binding is released and before super runs.
        CoachMarkController.removePage(Page.PageNames.GoalsFragment)
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }

    /**
     * Day of the year taken when the fragment is constructed, not when the view is created; it is
     * compared with the current day on each timeline update.
     */
    private var selectedDay: Int? = Date().removeTime()?.getDayOfYear()
    /**
     * A day change recreates the whole activity. For example, if the last seen day is 200 and an
     * update after midnight gives 201, the activity recreates and 201 is stored. If activity is
     * null, selectedDay is left unchanged, so the next update tries again.
     */
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val day = Date().removeTime()?.getDayOfYear()

            if (day != selectedDay) {
                activity?.apply {
                    recreate()
                    selectedDay = day
                }
            }
        }
    }

    /**
     * Sent as previous_screen in every upgrade bundle built on this screen.
     */
    override val screenEventName: String get() {
        return "My_Goals"
    }

    // SocialShareInterface
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // Points the hidden share RecyclerView at the live list's adapter;
        // SocialShareLayoutListener receives the callback and this fragment when that list lays
        // out.
        binding.shareRecyclerView.tempRv.adapter = binding.rvGoals.adapter
        binding.shareRecyclerView.tempRv.viewTreeObserver.addOnGlobalLayoutListener(

            SocialShareLayoutListener(callback, this))
    }

    override fun socialShareContentReady() {
        // Detaches the shared adapter from the share list once the content is ready.
        binding.shareRecyclerView.tempRv.adapter = null
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.my_goals)
    }

    /**
     * Built from the view model's current data map, not from the adapter; with no data it returns
     * an empty string.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        var message = ""
        goalsViewModel.dataSetLiveData.value?.entries?.forEach { entry ->
            entry.value.forEach {
                (it as? GoalStatsAdapterModel)?.let { adapter ->
                    val goal = adapter.goal ?: return message
                    message += Goal.textOfGoal(goal, isHTML)
                    val uncompletedMilestones = goalsViewModel.goalUncompletedMilestones(goal)

                    // In plain text, a goal with no open milestones adds its text and three
                    // newlines. With milestones M1 and M2 it adds the goal, two newlines, M1, two,
                    // M2, two, then one more, so each goal block ends with three line breaks.
                    if (uncompletedMilestones.isEmpty()) {
                        message += if (isHTML) "<br><br><br>" else "\n\n\n"
                        // Leaves only this item's lambda, and the next item in the list carries
                        // on.
                        return@forEach
                    }
                    message += if (isHTML) "<br><br>" else "\n\n"

                    uncompletedMilestones.forEach { milestone ->
                        message += Goal.textOfGoal(milestone, isHTML)
                        message += if (isHTML) "<br><br>" else "\n\n"
                    }

                    message += if (isHTML) "<br>" else "\n"
                }
            }
        }
        return message
    }

    /**
     * Opens the results screen for the goal; it is reached from the list's tracking click and from
     * the context menu's track item.
     */
    private fun openMyResultsPage(goal: Goal) {
        val args = Bundle()
        args.putLong("goalObjectID", goal.objectId)

        navigateToFragment(
                R.id.navigation_goals,
                R.id.action_goalsFragment_to_goalResultFragment, args
        )
    }
}
