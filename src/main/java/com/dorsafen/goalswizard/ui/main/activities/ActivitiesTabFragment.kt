/*
 * Shows one tab of the activities screen, either one-off activities or recurring routines, chosen
 * by a flag read from the fragment arguments. A TaskAdapter is fed by whichever
 * ActivitiesViewModel LiveData matches that flag, and the adapter's callbacks lead to navigation,
 * saving, deleting or a popup context menu. Two ItemTouchHelpers on the same list handle drag
 * reordering and a swipe menu for priority and delete. The flag also picks which context-menu item
 * ids are handled and which text and subject are used when the list is shared as an image or
 * message.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.os.Bundle
import android.os.CountDownTimer
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.singular.sdk.Singular
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivitiesTabBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.services.OnSubroutineItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.main.today.TargetStartActivityClickListener
import com.dorsafen.goalswizard.ui.main.today.TaskAdapter
import com.dorsafen.goalswizard.ui.main.utils.duplicateTask
import com.dorsafen.goalswizard.viewmodels.CongratulationViewModel
import com.dorsafen.goalswizard.viewmodels.SubTaskViewModel
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import org.json.JSONObject
import java.util.Date

class ActivitiesTabFragment : BaseFragment(false), OnItemClickListener, SocialShareInterface,
    OnSubroutineItemClickListener {
    companion object {
        private const val ARG_IS_RECURRING = "isRecurring"

        /**
         * The flag is stored in the arguments Bundle rather than a field so it survives the
         * fragment being recreated, and onCreate reads it back into isRecurring.
         */
        @JvmStatic
        fun newInstance(isRecurring: Boolean): ActivitiesTabFragment {
            val fragment = ActivitiesTabFragment()
            val args = Bundle().apply {
                putBoolean(ARG_IS_RECURRING, isRecurring)
            }
            fragment.arguments = args
            return fragment
        }
    }

    private var _binding: FragmentActivitiesTabBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so only use it while the view
     * exists.
     */
    internal val binding get() = _binding!!
    /**
     * The activity-scoped models are shared with other fragments of the same activity, which is
     * how the details and examples screens receive the state and task set here before navigating.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val subTaskViewModel: SubTaskViewModel by activityViewModels()
    internal val activitiesViewModel: ActivitiesViewModel by activityViewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    /**
     * These two are scoped to this fragment, so each tab instance gets its own copy.
     */
    private val todoViewModel: ToDoViewModel by viewModels()
    internal val congratulationViewModel: CongratulationViewModel by viewModels()
    private var isRecurring: Boolean = false

    /**
     * A single dialog instance is created with the fragment and shown again for every context-menu
     * request; its item listener is attached in onViewCreated.
     */
    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        congratulationViewModel.setFragmentManager(
            requireActivity().supportFragmentManager
        )
        // With no arguments, isRecurring stays false and the tab behaves as the one-off activities
        // list.
        arguments?.let {
            isRecurring = it.getBoolean(ARG_IS_RECURRING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentActivitiesTabBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val shareDialogListener = object : ShareItemDialog.ShareItemClickListener {
            override fun edit(any: IShareObject) {
                openSharePage(any)
            }
        }

        val targetStartActivity = object : TargetStartActivityClickListener {
            override fun targetClickListener(task: Task, taskOccurrence: TaskOccurrence?) {
                openTrackHabit(task)
            }

            override fun startActivityClickListener(any: Any) {
            }
        }

        val adapter = TaskAdapter(
            isHabitsAndRoutinesTab = false,
            shareItemClickListener = shareDialogListener,
            targetStartActivityClickListener = targetStartActivity
        )

        // The move helper is attached before the swipe-menu helper further down, so the list
        // carries two ItemTouchHelpers at once.
        val callback = ItemMoveCallback(adapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(binding.rvActivities)
        binding.rvActivities.adapter = adapter
        adapter.setListener(this@ActivitiesTabFragment)
        adapter.setSubroutineListener(this@ActivitiesTabFragment)

        // Only one of the two lists is observed, so this tab never shows the other kind of item.
        if (!isRecurring) {
            activitiesViewModel.todoDataSetLiveData.observe(viewLifecycleOwner) {
                adapter.setDataSet(it)
            }
        } else {
            activitiesViewModel.recurringDataSetLiveData.observe(viewLifecycleOwner) {
                adapter.setDataSet(it)
            }
        }

        adapter.setOnCheckboxClickListener { completeSwitch(it) }
        // The new order is saved together with isRecurring so the view model knows which list was
        // reordered.
        adapter.dataPosChangedListener {
            activitiesViewModel.setActivityOrderIndexData(it, isRecurring)
        }

        adapter.setOnContextMenuClickListener {
            val cl = ContextCompat.getColor(requireContext(), R.color.red)
            todoViewModel.prepareContextMenu(it, contextMenuDialogFragment, cl)
            contextMenuDialogFragment.show(requireActivity().supportFragmentManager,
                "ContextMenuDialogFragment")
        }


        adapter.setOnFooterClickListener {
            val bundle = bundleOf(
                "triggered_by" to "Your free account is limited to 3 Routines",
                "previous_screen" to screenEventName
            )

            openUpgradeAccountPage(R.id.navigation_activities,
                R.id.action_activitiesFragment_to_accountStatusFragment,
                R.id.action_activitiesFragment_to_accountStatusNewFragment,
                bundle)
        }

        // The tapped section's value is passed on as dayPartType, so the examples screen knows
        // which part of the day the routine is added to.
        adapter.setOnSectionPlusClickListener {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            navController?.navigate(R.id.action_activitiesFragment_to_examplesFragment,
                bundleOf(
                    "type" to 0,
                    "goalTypeId" to 0L,
                    "dayPartType" to it.value,
                )
            )
        }

        adapter.setOnSectionPlusCategoryClickListener {
            addRoutineWithCategory(it)
        }

        adapter.setTaskNameClickListener {
            // Taps on non-Task rows and on read-only tasks are ignored, so neither can open the
            // edit screen.
            val task = it as? Task ?: return@setTaskNameClickListener
            if(task.isReadOnly) {
                return@setTaskNameClickListener
            }

            activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
            activitiesViewModel.navigate(
                R.id.action_activitiesFragment_to_activityDetailsFragment, task)
        }

        // Context menu interaction with the task and the context menu dialog fragment
        contextMenuDialogFragment.setOnClickListener { any, menuItem ->
            if (!isRecurring) {
                // Item ids are handled separately for each tab, because the two tabs' menus carry
                // different ids; add_view_journal is the only id handled in both branches.
                when (menuItem.itemId) {
                    R.id.add_sub_task -> addSubTaskClick(any)
                    R.id.edit_todo -> {
                        activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                        activitiesViewModel.navigate(R.id.action_activitiesFragment_to_activityDetailsFragment,
                            any)
                    }
                    R.id.add_view_journal -> openJournalFragment(any as Task)
                    R.id.hold_todo -> {
                        todoViewModel.holdSwitch(any)
                    }
                    R.id.share_todo -> openSharePage(any)
                    R.id.duplicate_todo -> duplicateTasks(any as Task)
                    R.id.delete_todo -> {
                        todoViewModel.delete(any)
                    }
                }
            } else {
                when (menuItem.itemId) {
                    R.id.add_sub_task_recurring -> {
                        // In the recurring tab, daily routines open the sub-routine editor and
                        // every other task opens the subtask editor.
                        if ((any as Task).isDailyRoutine) {
                            addSubRoutineClick(any)
                        } else {
                            addSubTaskClick(any)
                        }
                    }
                    R.id.view_tracking_history -> openTrackHabit(any as Task)
                    R.id.edit_recurring -> {
                        activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                        activitiesViewModel.navigate(R.id.action_activitiesFragment_to_activityDetailsFragment,
                            any)
                    }
                    R.id.add_view_journal -> openJournalFragment(any as Task)
                    R.id.hold_recurring -> {
                        todoViewModel.holdSwitch(any)
                    }
                    R.id.share_recurring -> openSharePage(any)
                    R.id.duplicate_recurring -> duplicateTasks(any as Task)
                    R.id.delete_recurring -> {
                        todoViewModel.delete(any)
                    }
                }
            }
            // The menu is dismissed after every click, even when the id matched none of the
            // branches.
            contextMenuDialogFragment.dismiss()

        }

        val menu = RecyclerViewSwipeMenu(requireContext(), binding.rvActivities)
        val helper = ItemTouchHelper(menu)
        helper.attachToRecyclerView(binding.rvActivities)
        // Touches are forwarded from the shared MainViewModel, and only ACTION_DOWN events reach
        // the swipe menu.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) {
            if (it != null && it.action == MotionEvent.ACTION_DOWN) {
                menu.onActionDown(it)
            }
        }
        menu.setOnClickListener { menuItem, position ->
            val obj = adapter.getObject(position) ?: return@setOnClickListener
            // Each priority option sets the level on the swiped task and saves it at once.
            when (menuItem.itemId) {
                R.id.normal_priority -> {
                    (obj as? Task)?.priorityLevel = PriorityType.Normal
                    activitiesViewModel.saveTask(obj as? Task)
                }
                R.id.high_priority -> {
                    (obj as? Task)?.priorityLevel = PriorityType.High
                    activitiesViewModel.saveTask(obj as? Task)
                }
                R.id.highest_priority -> {
                    (obj as? Task)?.priorityLevel = PriorityType.Highest
                    activitiesViewModel.saveTask(obj as? Task)
                }
                R.id.delete, R.id.delete_todo -> {
                    val task = obj as? Task

                    // Asks for confirmation first; the label says routine or activity depending on
                    // the task's own isRecurring, not the tab's flag.
                    task?.let {
                        val type =
                            if (task.isRecurring) getString(R.string.routine) else getString(R.string.activity)
                        StandardDialogsUtils.deleteMoveItem(requireContext(),
                            type,
                            object : StandardDialogListener {
                                override fun delete(isDelete: Boolean) {
                                    if (isDelete) {
                                        activitiesViewModel.deleteTask(task)
                                    } else {
                                        // When deletion is declined, redrawing the whole list
                                        // brings the swiped row back to its normal position.
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                            })
                    }
                }

                // This id deletes at once, without the confirmation dialog used above.
                R.id.delete_recurring -> {
                    val task = obj as? Task
                    activitiesViewModel.deleteTask(task)
                }
            }
        }

    }


    /**
     * Category ids of 100 or more lead to the general examples screen, unless the id is
     * DAILY_RITUAL_TYPE_ID; e.g. 150 goes to examples, while 5 or the daily ritual id goes to the
     * habit examples with that id as taskTypeObjectID.
     */
    private fun addRoutineWithCategory(type: Long) {
        if (type >= 100 && type != Task.DAILY_RITUAL_TYPE_ID) {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            navigateToFragment(R.id.navigation_activities,
                R.id.action_activitiesFragment_to_examplesFragment,
                bundleOf(
                    "type" to 0,
                    "goalTypeId" to 0L,
                )
            )
        } else {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ROUTINE
            navigateToFragment(R.id.navigation_activities,
                R.id.action_activitiesFragment_to_habit_example_fragment,
                bundleOf("taskTypeObjectID" to type))
        }
    }

    /**
     * The journal screen gets the task's id and name, so journal entries can be tied to that task.
     */
    private fun openJournalFragment(task: Task) {
        navigateToFragment(R.id.navigation_activities,
            R.id.action_activitiesFragment_to_navigation_journal,
            bundleOf(
                "object_id" to task.objectId,
                "object_name" to task.name
            )
        )
    }

    /**
     * The image bitmap and the subtask copies are put on the shared details model before
     * navigating, so the details screen opens already filled with the duplicate's data.
     */
    private fun duplicateTasks(task: Task) {
        activityDetailsViewModel.setBitmap(task.imageFile?.toBitmap())

        // When the task has no subtasks, duplicateTaskSubTaskList keeps whatever value it had
        // before.
        if (task.subTasksList.isNotEmpty()) {
            val list: MutableList<SubTasks> = mutableListOf()
            for (i in 0 until task.subTasksList.size) {
                // Only each subtask's name and time are copied; the second argument counts from 1
                // in list order, so three subtasks get 1, 2 and 3.
                val sub = SubTasks(
                    task.subTasksList[i].name,
                    i + 1,
                    0)
                sub.time = task.subTasksList[i].time
                list.add(sub)
            }
            activityDetailsViewModel.duplicateTaskSubTaskList = list
        }
        activitiesViewModel.navigate(R.id.action_activitiesFragment_to_activityDetailsFragment,
            duplicateTask(task))
    }

    private fun addSubTaskClick(any: Any?) {
        val task = any as? Task ?: return
        activityDetailsViewModel.setTask(task)
        navigateToFragment(R.id.navigation_activities,
            R.id.action_activitiesFragment_to_subTaskDetailFragment)
    }

    private fun addSubRoutineClick(any: Any?) {
        val task = any as? Task ?: return
        activityDetailsViewModel.setTask(task)
        navigateToFragment(R.id.navigation_activities,
            R.id.action_activitiesFragment_to_subRoutineDetailFragment)
    }

    private fun openSharePage(any: Any?) {
        // The current account's plan is used when it is present; otherwise the plan comes from the
        // account manager's authorized plan.
        val plan = Account.currentAccount()?.plan
            ?: DAL.getInstance().accountManager.authorizedPlan

        // Any plan other than Premium gets the upgrade dialog; on Premium, only Task objects open
        // the share screen, and anything else does nothing.
        if(plan != Account.Plan.Premium) {
            val appName = ApplicationUtil.string.appNamePremium
            val msg = getString(R.string.to_share_a_activity_please_upgrade_to_appName, appName)
            openDialog(appName, msg)
        }
        else {
            if (any is Task) {
                val objectID = any.objectId
                navController?.navigate(R.id.share_fragment,
                    bundleOf(
                        "objectId" to objectID,
                        "objectType" to "task",
                        "objectName" to any.name
                    ))
            }
        }
    }

    /**
     * Logs a subscription_impression event to Singular with the same triggered_by and
     * previous_screen values that the OK button later passes to the upgrade page.
     */
    private fun openDialog(appName: String, msg: String) {

        val bundle = bundleOf(
            "triggered_by" to msg,
            "previous_screen" to screenEventName
        )
        val layout = JSONObject()
        layout.put("layout", "Upgrade Account Popup")
        layout.put("triggered_by", bundle.getString("triggered_by"))
        layout.put("previous_screen", bundle.getString("previous_screen"))
        Singular.eventJSON("subscription_impression", layout)

        val dialog = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            ))
            .setTitle(appName)
            .setMessage(msg)
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                openUpgradeAccountPage(R.id.navigation_activities,
                    R.id.action_activitiesFragment_to_accountStatusFragment,
                    R.id.action_activitiesFragment_to_accountStatusNewFragment,
                    bundle
                )
            }
            .create()
        dialog.show()
    }

    /**
     * Toggles the task between "Completed" and "Not Started" and saves it in both cases; only
     * completing a task plays the sound and stamps the date.
     */
    private fun completeSwitch(any: Any?) {
        val task = any as? Task ?: return
        if (task.status == "Completed") {
            task.status = "Not Started"
        } else {
            activitiesViewModel.playAudioComplete(requireContext())
            task.status = "Completed"
            // The time of day is stripped off, so the completion date records the day only.
            task.completedDate = removeTime(Date())


            // showMotivationBanner is called only when the saveMotivation preference is on,
            // because && stops at a false first operand.
            if (PrefManager.saveMotivation && congratulationViewModel.showMotivationBanner(
                    task)) {
                val timer: Long = 3000
                object : CountDownTimer(timer, timer) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {}
                }.start()

            }
        }
        activitiesViewModel.saveTask(task)
    }

    private fun openTrackHabit(task: Task) {
        navigateToFragment(
            R.id.navigation_activities,
            R.id.action_activitiesFragment_to_trackingHistoryFragment,
            bundleOf("habit_task_object_id" to task.objectId))
    }

    /**
     * Subtask checkbox changes are saved right away through the activity-scoped SubTaskViewModel.
     */
    override fun changeSubTaskStateListener(subTasks: SubTasks) {
        subTaskViewModel.saveSateSubTask(subTasks)
    }

    /**
     * Null tasks are ignored; otherwise the same subtask editor opens as from the context menu.
     */
    override fun setOnSubTaskItemClickListener(task: Task?) {
        if (task != null) {
            addSubTaskClick(task)
        }
    }

    override fun setOnSubRoutineItemClickListener(task: Task?) {
        if (task != null) {
            addSubRoutineClick(task)
        }
    }

    /**
     * Renders a second RecyclerView for sharing by giving it the visible list's adapter, then
     * waiting for the next global layout before measuring it.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        binding.shareRecyclerView.tempRv.adapter = binding.rvActivities.adapter
        binding.shareRecyclerView.tempRv.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // The listener removes itself first so measuring and the callback happen only once
                // per share request.
                binding.shareRecyclerView.tempRv.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Measures and lays out with EXACTLY specs taken from the visible list's size, so
                // the shared view matches what is on screen.
                binding.shareRecyclerView.tempRv.measure(
                    View.MeasureSpec.makeMeasureSpec(binding.rvActivities.width,
                        View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(binding.rvActivities.height,
                        View.MeasureSpec.EXACTLY)
                )
                binding.shareRecyclerView.tempRv.layout(0,
                    0,
                    binding.rvActivities.measuredWidth,
                    binding.rvActivities.measuredHeight)

                callback.onResult(binding.shareRecyclerView.tempRv)
            }
        })

    }

    override fun socialShareContentReady() {
        // Detaches the shared adapter from the temporary list once the content is ready, leaving
        // the visible list as its only user.
        binding.shareRecyclerView.tempRv.adapter = null
    }

    override fun socialShareMessageSubject(): String? {
        return if (!isRecurring) {
            getString(R.string.my_latest_action_plan)
        } else {
            getString(R.string.my_reccuring_activities)
        }
    }

    override fun socialShareMessageBody(isHTML: Boolean): String? {

        // Sections are flattened into one list of items; when the LiveData has no value yet, task
        // is null and the body is empty.
        val task = if (!isRecurring) {
            activitiesViewModel.todoDataSetLiveData.value
                ?.flatMap { (_, itemList) -> itemList }
        } else {
            activitiesViewModel.recurringDataSetLiveData.value
                ?.flatMap { (_, itemList) -> itemList }
        }
        // Items are joined with a blank-line separator, <br><br> for HTML and two newlines
        // otherwise; e.g. three tasks give text1, separator, text2, separator, text3, with no
        // separator at the start or end.
        var message = ""
        task?.forEach { task ->
            if (message.isNotEmpty()) {
                message += if (isHTML) {
                    "<br><br>"
                } else {
                    "\n\n"
                }
            }
            message += Task.textOfTask(task as Task, true, isHTML)
        }
        return message
    }

}
