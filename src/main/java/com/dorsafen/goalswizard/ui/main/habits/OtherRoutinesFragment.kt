/*
 * Shows the user's recurring activities (routines) in a sectioned list, with search,
 * display-option sheets, a long-press context menu, a swipe menu and social sharing. Data comes in
 * from activitiesViewModel.recurringDataSetLiveData and goes into a TaskAdapter. Most user actions
 * are not handled here. Instead they set values on activity-scoped view models, such as
 * openActivityDetailsFragment, subTask or shareTask, for whatever observes them to act on. The
 * dialog fragments are created once per fragment instance and rewired in every onViewCreated. The
 * view binding is only usable between onCreateView and onDestroyView.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentOtherRoutinesBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.services.OnSubroutineItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivitiesViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.activities.ToDoViewModel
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
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

/**
 * Registers itself with the adapter as the item and subroutine click listener, and passes itself
 * to openPrintDialog as the SocialShareInterface that supplies share content.
 */
class OtherRoutinesFragment : BaseFragment(false), OnItemClickListener, SocialShareInterface,
    OnSubroutineItemClickListener {

    /**
     * These view models are scoped to the activity, so values written here are seen by other
     * fragments of the same activity; that is how this screen asks for navigation.
     */
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val activitiesViewModel: ActivitiesViewModel by activityViewModels()
    private val subTaskViewModel: SubTaskViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    private val habitsViewModel: HabitsViewModel by activityViewModels()

    /**
     * These two are scoped to this fragment and are recreated along with it.
     */
    private val todoViewModel: ToDoViewModel by viewModels()
    private val congratulationViewModel: CongratulationViewModel by viewModels()

    /**
     * Each display-options sheet is a separate instance, so its click listener and menu items stay
     * independent of the others.
     */
    private val cardOptionsDisplayOptionsRecurringDialogFragment = DisplayOptionsDialogFragment()

    private val recurringDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    private val tagsRecurringDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()

    private val contextMenuDialogFragment = ContextMenuDialogFragment.newInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Done in onCreate, so the fragment manager is in place before any completion can ask for
        // a motivation banner.
        congratulationViewModel.setFragmentManager(requireActivity().supportFragmentManager)
    }

    private var _binding: FragmentOtherRoutinesBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, for example from a late callback.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOtherRoutinesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the adapter exists; both recurringSection and the adapter observe the same
        // LiveData, for different purposes.
        recurringSection()

        binding.tapToAddRecurringTv.setOnClickListener {
            activitiesViewModel.addRecurring.value = true
        }



        with(binding.searchView) {
            init()
        }

        // postValue can be called from any thread and delivers only the latest query. Returning
        // false leaves SearchView's default handling in place.
        binding.searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                activitiesViewModel.searchKeyWordLiveData.postValue(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {

                activitiesViewModel.searchKeyWordLiveData.postValue(newText)

                return false
            }
        })

        recurringDisplayOptionsDialogFragment.setOnClickListener {
            // Matches the clicked item's id against the four fixed sheet buttons; any other id
            // goes to the recurring menu manager.
            when (it.id.toLong()) {
                R.id.display_options_activities_button_card_view_options.toLong() -> {
                    // The main sheet is dismissed before another sheet is shown, so only one
                    // options sheet is on screen at a time.
                    recurringDisplayOptionsDialogFragment.dismiss()
                    cardOptionsDisplayOptionsRecurringDialogFragment.show(
                        requireActivity().supportFragmentManager,
                        null
                    )
                }

                R.id.display_options_activities_button_filter__by_tag.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    tagsRecurringDisplayOptionsDialogFragment.show(
                        requireActivity().supportFragmentManager,
                        null
                    )
                }

                R.id.display_options_activities_button_send_print.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()

                    // This fragment acts as the share source here, so its socialShare* methods
                    // below supply the view, subject and body.
                    openPrintDialog(this)

                }

                R.id.display_options_activities_button_mini_guide.toLong() -> {
                    recurringDisplayOptionsDialogFragment.dismiss()
                    activitiesViewModel.openMiniGuideFragment.value = true

                }

                else -> {
                    activitiesViewModel.menuManagerRecurring.itemClick(it)
                }
            }
        }

        // Each observer copies the latest menu items into its dialog's menuItemsLiveData, so a
        // sheet opened later shows the current state.
        activitiesViewModel.recurringDisplayOptionsLiveData.observe(viewLifecycleOwner) {
            recurringDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }


        cardOptionsDisplayOptionsRecurringDialogFragment.headerTitle = getString(R.string.card_view_options)
        cardOptionsDisplayOptionsRecurringDialogFragment.setOnClickListener {
            activitiesViewModel.menuCardOptionsRecurringManager.itemClick(it)
        }
        activitiesViewModel.cardOptionsRecurringLiveData.observe(viewLifecycleOwner) {
            cardOptionsDisplayOptionsRecurringDialogFragment.menuItemsLiveData.value = it
        }

        // On the tag sheet, the bottom view clears every recurring tag filter at once.
        tagsRecurringDisplayOptionsDialogFragment.showBottomView()
        tagsRecurringDisplayOptionsDialogFragment.setOnClickListener {
            activitiesViewModel.menuRecurringTagsManager.itemClick(it)
        }

        tagsRecurringDisplayOptionsDialogFragment.setBottomViewOnClickListener {
            activitiesViewModel.clearRecurringTagAllFilters()
        }

        activitiesViewModel.filterByTagRecurringLiveData.observe(viewLifecycleOwner) {
            tagsRecurringDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        }

        // The share-edit callback only acts on Task items; any other IShareObject is ignored.
        val adapter = TaskAdapter(true, false, object : ShareItemDialog.ShareItemClickListener {
            override fun edit(any: IShareObject) {
                if(any is Task) {
                    habitsViewModel.shareTask.value = any
                }
            }
        }, object : TargetStartActivityClickListener {
            override fun targetClickListener(task: Task, taskOccurrence: TaskOccurrence?) {
                habitsViewModel.tracingHistoryPageSelectedTask.value = task
            }
            override fun startActivityClickListener(any: Any) {
            }
        })
        // Drag-to-reorder helper. After a move, dataPosChangedListener passes the new order to
        // setActivityOrderIndexData.
        ItemTouchHelper(ItemMoveCallback(adapter)).attachToRecyclerView(binding.rvOtherRoutines)
        binding.rvOtherRoutines.adapter = adapter
        adapter.setListener(this)
        adapter.setSubroutineListener(this)

        activitiesViewModel.recurringDataSetLiveData.observe(viewLifecycleOwner) {
            // Every emission replaces the adapter's whole data set.
            adapter.setDataSet(it!!)

        }

        // Tapping a checkbox toggles completion via completeSwitch.
        adapter.setOnCheckboxClickListener {
            completeSwitch(it)
        }

        adapter.dataPosChangedListener { activitiesViewModel.setActivityOrderIndexData(it, true) }

        adapter.setOnContextMenuClickListener {

            val color = ContextCompat.getColor(requireContext(), R.color.red)

            // The context menu is filled for the pressed item, with a red colour resolved from
            // resources, and then shown under a fixed tag.
            todoViewModel.prepareContextMenu(it, contextMenuDialogFragment, color)

            contextMenuDialogFragment.show(
                requireActivity().supportFragmentManager,
                "ContextMenuDialogFragment"
            )
        }

        adapter.setOnFooterClickListener {
            habitsViewModel.statusFragment.value = true
        }

        adapter.setOnSectionPlusClickListener {
            habitsViewModel.addRoutine.value = it.value
        }

        adapter.setOnSectionPlusCategoryClickListener {
            habitsViewModel.addRoutineWithCategory.value = it
        }

        adapter.setTaskNameClickListener {
            if (it is Task) {
                // Read-only tasks never open the details screen.
                if (it.isReadOnly)
                    return@setTaskNameClickListener
                activitiesViewModel.openActivityDetailsFragment.value = it
            }
        }

        // Most branches cast any to Task and assume the pressed item is a Task. The dialog is
        // dismissed after every click, including ids that match no branch.
        contextMenuDialogFragment.setOnClickListener { any, menuItem ->

            when (menuItem.itemId) {
                R.id.add_sub_task_recurring -> {
                    // Daily routines get a subroutine added; other recurring tasks get a subtask.
                    if ((any as Task).isDailyRoutine) {
                        addSubRoutineClick(any)
                    } else {
                        addSubTaskClick(any)
                    }
                }

                R.id.view_tracking_history -> {
                    habitsViewModel.tracingHistoryPageSelectedTask.value = any as Task
                }

                R.id.edit_recurring -> {
                    activitiesViewModel.openActivityDetailsFragment.value = any
                }

                R.id.add_view_journal -> {
                    habitsViewModel.addDiary.value = any as Task
                }

                R.id.hold_recurring -> {
                    todoViewModel.holdSwitch(any)
                }

                R.id.share_recurring -> {
                    if(any is Task) {
                        habitsViewModel.shareTask.value = any
                    }
                }

                R.id.duplicate_recurring -> {
                    duplicateTasks(any as Task)
                }

                R.id.delete_recurring -> {

                    todoViewModel.delete(any)

                }
            }

            contextMenuDialogFragment.dismiss()
        }

        //swipe
        val recyclerViewSwipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvOtherRoutines)
        ItemTouchHelper(recyclerViewSwipeMenu).attachToRecyclerView(binding.rvOtherRoutines)

        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { event ->
            if (event != null) {
                // Only ACTION_DOWN events from the activity-wide touch stream are forwarded to the
                // swipe menu.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    recyclerViewSwipeMenu.onActionDown(event)
                }
            }
        }

        recyclerViewSwipeMenu.setOnClickListener { menuItem, position ->
            val any = adapter.getObject(position)
            if (any != null)
                when (menuItem.itemId) {

                    R.id.normal_priority -> {
                        // The priority is changed on the existing Task object before it is saved.
                        // A non-Task item becomes null through the safe cast.
                        activitiesViewModel.saveTask((any as? Task)?.apply { priorityLevel = PriorityType.Normal })
                    }

                    R.id.high_priority -> {
                        activitiesViewModel.saveTask((any as? Task)?.apply { priorityLevel = PriorityType.High })
                    }

                    R.id.highest_priority -> {
                        activitiesViewModel.saveTask((any as? Task)?.apply { priorityLevel = PriorityType.Highest })
                    }

                    R.id.delete_todo, R.id.delete -> {
                        val task = if (any is Task) any else null
                        if (task != null) {
                            // Deletion asks for confirmation first. The label reads "routine" for
                            // recurring tasks and "activity" otherwise.
                            StandardDialogsUtils.deleteMoveItem(
                                requireContext(),
                                if (task.isRecurring) getString(R.string.routine) else getString(R.string.activity),
                                object : StandardDialogListener {
                                    override fun delete(isDelete: Boolean) {
                                        if (isDelete) activitiesViewModel.deleteTask(task)
                                        else adapter.notifyDataSetChanged()
                                    }
                                }
                            )
                        }
                    }

                    R.id.delete_recurring -> {
                        val task = if (any is Task) any else null
                        // This id deletes at once, with no confirmation dialog.
                        activitiesViewModel.deleteTask(task)
                    }
                }
        }

        activitiesViewModel.showRecurringDisplayOptionsDialogFragment.observe(viewLifecycleOwner) {
            if (it != null) {
                recurringDisplayOptionsDialogFragment.show(
                    requireActivity().supportFragmentManager,
                    null
                )
                // Resetting to null makes the request one-shot: the null emission is ignored, and
                // a later re-observation will not reopen the sheet.
                activitiesViewModel.showRecurringDisplayOptionsDialogFragment.value = null
            }
        }

    }

    /**
     * Starts loading the recurring data and shows the "tap to add" hint only while the data set
     * has no entries.
     */
    private fun recurringSection() {
        activitiesViewModel.initRecurringDataSet()

        binding.tapToAddRecurringTv.text = getString(R.string.tap_add_recurring_activity)

        activitiesViewModel.recurringDataSetLiveData.observe(viewLifecycleOwner) {

            binding.tapToAddRecurringTv.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Prepares a copy of the task and opens the details screen with it. The copy is not saved
     * here.
     */
    private fun duplicateTasks(task: Task) {
        // The task's image is converted and handed to the details view model so the copy keeps it.
        activityDetailsViewModel.setBitmap(task.imageFile?.toBitmap())


        task.subTasksList?.let {
            if (task.subTasksList.isNotEmpty()) {
                val duplicateTaskSubTaskList = arrayListOf<SubTasks>()
                // Builds new SubTasks that keep each name and time, renumbered from 1. For
                // example, three subtasks get positions 1, 2 and 3. If the list is null or empty,
                // duplicateTaskSubTaskList is left as it was.
                for (index in 0 until task.subTasksList.size) {
                    duplicateTaskSubTaskList.add(
                        SubTasks(task.subTasksList[index].name, index + 1, 0L).apply {
                            time = task.subTasksList[index].time
                        })
                }
                activityDetailsViewModel.duplicateTaskSubTaskList = duplicateTaskSubTaskList
            }
        }

        activitiesViewModel.openActivityDetailsFragment.value = duplicateTask(task)

    }

    private fun addSubTaskClick(any: Any) {
        // Items that are not Tasks are silently ignored; the same holds in addSubRoutineClick and
        // completeSwitch.
        val task = if (any is Task) any else return
        habitsViewModel.subTask.value = task
    }

    private fun addSubRoutineClick(any: Any) {
        val task = if (any is Task) any else return
        habitsViewModel.subRoutine.value = task
    }

    /**
     * Toggles between the literal statuses "Completed" and "Not Started" and saves the task in
     * both cases. Un-completing leaves completedDate as it was.
     */
    private fun completeSwitch(any: Any) {
        val task = if (any is Task) any else return
        if (task.status == "Completed") {
            task.status = "Not Started"
        } else {
            // Only completing plays the sound, stamps completedDate with today's date with the
            // time removed, and may show a motivation banner.
            activitiesViewModel.playAudioComplete(requireContext())
            task.status = "Completed"
            task.completedDate = Date().removeTime()


            // A banner is considered only when the motivation preference is on and
            // showMotivationBanner returns true for this task.
            if (PrefManager.saveMotivation) {
                if (congratulationViewModel.showMotivationBanner(task)) {
                    var millisLeft = 3000L
                    // Hides the banner after 3000 ms, ticking every 1000 ms.
                    object : CountDownTimer(millisLeft, 1000L) {
                        override fun onTick(millisUntilFinished: Long) {
                            millisLeft = millisUntilFinished
                        }

                        override fun onFinish() {
                            congratulationViewModel.hideMotivationBanner()
                        }
                    }.start()
                }
            }
        }

        activitiesViewModel.saveTask(task)
    }

    override fun changeSubTaskStateListener(subTasks: SubTasks) {
        // Persists a subtask's changed state as soon as the adapter reports it.
        subTaskViewModel.saveSateSubTask(subTasks)
    }

    override fun setOnSubTaskItemClickListener(task: Task?) {
        // A null task is ignored before addSubTaskClick is reached.
        addSubTaskClick(task ?: return)
    }

    override fun setOnSubRoutineItemClickListener(task: Task?) {
        addSubRoutineClick(task ?: return)
    }

    /**
     * Points an off-screen temporary RecyclerView at the same adapter, so the share output matches
     * what is on screen.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        binding.shareRecyclerView.tempRv.adapter = binding.rvOtherRoutines.adapter
        binding.shareRecyclerView.tempRv.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on the first layout, so the callback gets the
                    // laid-out view exactly once.
                    binding.shareRecyclerView.tempRv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    callback.onResult(binding.shareRecyclerView.tempRv)
                }
            }
        )
    }

    override fun socialShareContentReady() {
        // Detaches the shared adapter from the temporary list once the share content has been
        // captured.
        binding.shareRecyclerView.tempRv.adapter = null
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.my_reccuring_activities)
    }

    /**
     * Joins every task from every section into one text, with a blank line between tasks, or two
     * <br> when isHTML is true. For example, tasks A and B give "A\n\nB". With no data loaded, the
     * result is an empty string.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        var result = ""
        val data = activitiesViewModel.recurringDataSetLiveData.value?.entries
            ?.flatMap { it.value }
        data?.forEach { task ->
            if (result.isNotEmpty()) {
                result += if (isHTML)
                    "<br><br>"
                else
                    "\n\n"
            }
            // Every entry is cast to Task, so the data set is expected to hold only Tasks.
            result += Task.textOfTask(task as Task, true, isHTML)
        }
        return result
    }
}
