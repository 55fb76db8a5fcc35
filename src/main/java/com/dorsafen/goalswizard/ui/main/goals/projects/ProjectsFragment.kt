/*
 * Shows goal types and their goals in one list, and turns taps, swipes, context-menu choices and
 * toolbar items into navigation, saves or deletes. ProjectsViewModel pushes rows through
 * dataSetLiveData into a ProjectsAdapter. The adapter callback, the swipe menu and a single reused
 * ContextMenuDialogFragment then act on the Goal or GoalType behind a row. Before opening the
 * detail screen, a Goal is handed to the activity-scoped GoalDetailsViewModel. The binding exists
 * only between onCreateView and onDestroyView, and every view setup happens in onViewCreated.
 */
package com.dorsafen.goalswizard.ui.main.goals.projects

import android.os.Bundle
import android.os.CountDownTimer
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentProjectsBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.goals.GoalsViewModel
import com.dorsafen.goalswizard.ui.main.goals.goaldetails.GoalDetailsViewModel
import com.dorsafen.goalswizard.viewmodels.CongratulationViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.GoalDetailState
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class ProjectsFragment : BaseFragment(false) {

    private var _binding: FragmentProjectsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity so the goal details screen reached by navigation reads the same state
     * and goal set here.
     */
    private val goalDetailsViewModel by activityViewModels<GoalDetailsViewModel>()
    val congratulationViewModel by viewModels<CongratulationViewModel>()
    private val projectsViewModel by viewModels<ProjectsViewModel>()
    private val goalsViewModel by viewModels<GoalsViewModel>()
    /**
     * Obtained through restoredDialog with the same tag the options menu uses when showing it.
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }

    /**
     * One instance of each dialog is reused for every goal; showGoalContextMenu and
     * showImageDialog reconfigure it before each show.
     */
    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()
    private val imageDialogFragment = ImageDialogFragment.newInstance()

    /**
     * Captured when the fragment is created; its time, with removeTime applied, becomes the start
     * date of every new goal built in the AddGoal branch.
     */
    private var calendar: Calendar = Calendar.getInstance()

    /**
     * Also sent as previous_screen in the upgrade analytics event and bundle.
     */
    override val screenEventName: String get() {
        return "Projects"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Needed so onCreateOptionsMenu and onOptionsItemSelected are invoked for this fragment.
        setHasOptionsMenu(true)
        // Set in onCreate, before any view or completion can reach the congratulation view model.
        congratulationViewModel.fragmentManager = requireActivity().supportFragmentManager

        projectsViewModel.initialize(this)

        // The header icon is fixed once here, while the header title changes per goal in
        // showGoalContextMenu.
        contextMenuDialogFragment.headerIconId = R.drawable.ic_goal_gray
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.projects)
        _binding = FragmentProjectsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A fresh adapter is built on every view creation and filled only by the dataSetLiveData
        // observer below.
        val adapter = ProjectsAdapter()

        adapter.setCallback(object : ProjectsAdapter.Callback {
            // The payload type depends on viewType (GoalType, Goal or Long). A mismatched payload
            // makes the cast throw ClassCastException.
            override fun onClick(viewType: ProjectsAdapter.ViewType, any: Any) {
                when (viewType) {
                    ProjectsAdapter.ViewType.GoalCategory -> {
                        val goalType = any as GoalType
                        navController?.navigate(
                            R.id.projectFragment_to_addProjectFragment,
                            bundleOf("objectId" to goalType.objectId)
                        )
                    }
                    ProjectsAdapter.ViewType.Goal -> {
                        val goal = any as Goal
                        // The detail screen reads both the state and the goal from the shared view
                        // model, so both are set before navigating.
                        goalDetailsViewModel.state = GoalDetailState.EDIT_GOAL
                        goalDetailsViewModel.setGoal(goal)
                        navController?.navigate(R.id.projectFragment_to_goalDetailsFragment)
                    }
                    ProjectsAdapter.ViewType.AddGoal -> {
                        // For this row type the payload is the goal type's objectId rather than a
                        // model object.
                        val goalTypeRid = any as Long
                        goalDetailsViewModel.state = GoalDetailState.SET_GOAL
                        // The new goal has an empty name and status and is not saved here. It only
                        // carries its typeId and a start date with the time removed.
                        goalDetailsViewModel.setGoal(Goal(
                            typeId = goalTypeRid,
                            name = "",
                            status = "",
                            startDate = calendar.time.removeTime()
                        ))
                        navController?.navigate(R.id.projectFragment_to_goalDetailsFragment)
                    }
                }
            }

            override fun onDeleteClick(viewType: ProjectsAdapter.ViewType, any: Any) {
                (any as GoalType).delete()
            }

            // Flips the flag and persists it at once, e.g. false becomes true and is saved.
            override fun onCompleteClick(viewType: ProjectsAdapter.ViewType, any: Any) {
                val goalType = any as GoalType
                goalType.isCompleted = !goalType.isCompleted
                goalType.save()
            }

            override fun onContextMenuClickListener(goal: Goal) {
                showGoalContextMenu(goal)
            }

            override fun iconClickListener(goal: Goal) {
                showImageDialog(goal)
            }

        })

        binding.projectsRv.adapter = adapter

        // Null emissions are ignored. Each non-null list replaces the whole dataSet and redraws
        // every row.
        projectsViewModel.dataSetLiveData.observe(viewLifecycleOwner, {
            it?.let {
                adapter.dataSet.clear()
                adapter.dataSet.addAll(it)
                adapter.notifyDataSetChanged()
            }
        })

        // Registers the context menu listener once per view creation, not per goal shown.
        clickOnContextMenuItem()
        val swipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.projectsRv)
        val itemTouchHelper = ItemTouchHelper(swipeMenu)
        itemTouchHelper.attachToRecyclerView(binding.projectsRv)

        // getObject(pos) gives the model behind the swiped row, and rows that are neither Goal nor
        // GoalType are ignored. For a Goal, complete and uncomplete both call completeSwitch,
        // which picks the direction from the current status rather than from the item.
        swipeMenu.setOnClickListener { item, pos ->
            when (val obj = adapter.getObject(pos)) {
                is Goal -> {
                    when (item.itemId) {
                        R.id.complete, R.id.uncomplete -> completeSwitch(obj)
                        R.id.delete -> {
                            obj.delete()
                            //notify adapter
                            adapter.notifyDataSetChanged()
                            binding.projectsRv.adapter = adapter
                        }
                    }
                }
                is GoalType -> {
                    when (item.itemId) {
                        R.id.complete, R.id.uncomplete -> {
                            obj.isCompleted = !obj.isCompleted
                            obj.save()
                        }
                        R.id.delete -> {
                            obj.delete()
                        }
                    }
                }
            }
        }

        // Choices in the display options dialog are forwarded unchanged to the view model's
        // menuManager.
        displayOptionsDialogFragment.setOnClickListener { menuItem ->
            projectsViewModel.menuManager.itemClick(menuItem)
        }

        // Keeps the dialog's items in step with the view model's current display options.
        projectsViewModel.displayOptionsLiveData.observe(viewLifecycleOwner, {
            displayOptionsDialogFragment.menuItemsLiveData.value = it
        })

    }

    private fun clickOnContextMenuItem() {
        // Objects that are not a Goal end the listener without dismissing the dialog. Every goal
        // choice, including unmatched item ids, reaches dismiss at the end.
        contextMenuDialogFragment.setOnClickListener { objectInstance, menuItem ->
            val goal = objectInstance as? Goal ?: return@setOnClickListener
            when (menuItem.itemId) {
                R.id.edit -> {
                    goalDetailsViewModel.state = GoalDetailState.EDIT_GOAL
                    goalDetailsViewModel.setGoal(goal)
                    navigateToFragment(
                        R.id.projectFragment,
                        R.id.projectFragment_to_goalDetailsFragment
                    )
                }
                R.id.share -> {
                    //If the Account isn't premium show an alert otherwise navigate to ShareFragment
                    val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
                    if (plan != Account.Plan.Premium) {
                        val appName = ApplicationUtil.getString().appNamePremium()
                        openDialog(
                            appName,
                            getString(
                                R.string.to_share_a_goal_please_upgrade_to,
                                appName
                            )
                        )
                    } else {
                        navigateToFragment(
                            R.id.projectFragment,
                            R.id.projectFragment_to_shareFragment,
                            bundleOf(
                                "objectId" to goal.objectId,
                                "objectType" to "goal",
                                "objectName" to goal.name
                            )
                        )
                    }

                }
                R.id.track -> {
                    navigateToFragment(
                        R.id.projectFragment,
                        R.id.projectFragment_to_goalResultFragment,
                        bundleOf("goalObjectID" to goal.objectId)
                    )
                }
                R.id.pause -> {
                    // Pausing and reactivating are both delegated to goalsViewModel.holdSwitch
                    // with the same goal.
                    goalsViewModel.holdSwitch(goal)
                }
                R.id.complete -> {
                    completeSwitch(goal)
                }
            }
            contextMenuDialogFragment.dismiss()
        }
    }

    private fun completeSwitch(goal: Goal) {
        // Any status other than "Completed", such as "" or "On Hold", becomes "Completed" with
        // today's date. Uncompleting always resets the status to "", so a goal completed from hold
        // comes back active rather than on hold.
        if (goal.status != "Completed") {
            goal.status = "Completed"
            goal.completedDate = Date().removeTime()
            // The pref is checked first, so showMotivationBanner is not called when saveMotivation
            // is off. The timer runs 3000 ms with 1000 ms ticks, so the notification is posted
            // about three seconds later, while the save below runs immediately.
            if (PrefManager.saveMotivation && congratulationViewModel.showMotivationBanner(goal)) {
                var counter = 3000L
                object : CountDownTimer(counter, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        counter = millisUntilFinished
                    }

                    override fun onFinish() {
                        congratulationViewModel.postNotification()
                    }
                }.start()
            }
        } else {
            goal.status = ""
            goal.completedDate = null
        }
        // Runs on both branches, so every toggle is persisted.
        goal.save()
    }

    private fun showGoalContextMenu(goal: Goal) {
        contextMenuDialogFragment.headerTitle = goal.name
        contextMenuDialogFragment.objectInstance = goal
        contextMenuDialogFragment.inflateMenu(
            R.menu.context_menu_project_goal, requireContext()
        )
        // Collaborators never see the share item.
        if (goal.isCollaborator) {
            contextMenuDialogFragment.hideMenuItemById(R.id.share)
        }

        if (goal.status != "Completed") {
            contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.complete_goal))
            contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_complete)
        } else {
            contextMenuDialogFragment.setItemText(R.id.complete, getString(R.string.uncomplete))
            contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_uncomplete)
        }
        // Sets the items again by exact status string. "" also sets the pause item to pause, and
        // "On Hold" turns it into reactivate. "Completed" leaves the pause item as inflateMenu set
        // it, and any other status keeps the texts chosen just above.
        when (goal.status) {
            "" -> {
                contextMenuDialogFragment.setItemText(
                    R.id.complete,
                    getString(R.string.complete_goal)
                )
                contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_complete)
                contextMenuDialogFragment.setItemText(R.id.pause, getString(R.string.pause_goal))
                contextMenuDialogFragment.setItemIcon(R.id.pause, R.drawable.ic_am_pause)
            }
            "On Hold" -> {
                contextMenuDialogFragment.setItemText(
                    R.id.pause,
                    getString(R.string.reactivate_goal)
                )
                contextMenuDialogFragment.setItemIcon(R.id.pause, R.drawable.ic_am_reactivate)
            }
            "Completed" -> {
                contextMenuDialogFragment.setItemText(
                    R.id.complete,
                    getString(R.string.uncomplete)
                )
                contextMenuDialogFragment.setItemIcon(R.id.complete, R.drawable.ic_am_uncomplete)
            }
        }
        // Shown through the activity's fragment manager under a fixed tag.
        contextMenuDialogFragment.show(
            requireActivity().supportFragmentManager,
            "ContextMenuDialogFragment"
        )
    }

    private fun showImageDialog(goal: Goal) {
        // Uses the goal's existing imageFile. When that is null, it builds a new File with
        // objectType "goal" and the goal's objectId, so the dialog still has a file tied to this
        // goal.
        imageDialogFragment.fileLiveData.value = goal.imageFile ?: File(
            objectType = "goal",
            objectId = goal.objectId
        )
        imageDialogFragment.show(requireActivity().supportFragmentManager, "ImageDialogFragment")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.projects, menu)
    }

    /**
     * Returns true for every item, matched or not, so no selection is passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.plus -> {
                navigateToFragment(
                    R.id.projectFragment,
                    R.id.projectFragment_to_addProjectFragment
                )
            }
            // Leaves the screen by popping the navigation back stack.
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.display_options -> {
                displayOptionsDialogFragment.show(
                    requireActivity().supportFragmentManager,
                    "DisplayOptionsDialogFragment"
                )
            }
        }
        return true
    }

    private fun openDialog(appName: String, message: String) {
        // One bundle feeds both the analytics event and the upgrade navigation. The shown message
        // is reported as triggered_by.
        val bundle = bundleOf(
            "triggered_by" to message,
            "previous_screen" to screenEventName
        )

        //Singular event
        val singularEvent = JSONObject()
        singularEvent.put("layout", "Upgrade Account Popup")
        singularEvent.put("triggered_by", bundle.getString("triggered_by"))
        singularEvent.put("previous_screen", bundle.getString("previous_screen"))
        // The impression event is sent as soon as the dialog is built, before the user answers it.
        Singular.eventJSON("subscription_impression", singularEvent)

        // Only the OK button leads to the upgrade page with both candidate destinations and the
        // bundle. Cancelling the dialog does nothing.
        val dialog =
            AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom))
                .setTitle(appName)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    openUpgradeAccountPage(
                        R.id.projectFragment,
                        R.id.projectFragment_to_accountStatusFragment,
                        R.id.projectFragment_to_accountStatusNewFragment,
                        bundle
                    )
                }
                .create()
        dialog.show()
    }
}
