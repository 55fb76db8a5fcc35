/*
 * Shows the user's habits as a reorderable, swipeable list and hands most user actions on it to
 * the activity-scoped HabitsViewModel instead of acting on them itself. In onViewCreated the
 * adapter is built over habitsDataSource, a local list that is refilled from dataSetLiveData on
 * each emission and indexed by swipe-menu positions. Drag reorders report the new order back to
 * the view model. Search text, swipe and context-menu choices and display-option clicks mostly set
 * LiveData values or call save, duplicate or delete on the view model. The fragment also supplies
 * the list view and the text used for sharing and printing, and releases its binding and
 * coach-mark page when its view is destroyed.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.content.Intent
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentHabitsBinding
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogsUtils
import com.dorsafen.goalswizard.services.OnItemClickListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.init
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.coachmarks.CoachMarkController
import com.dorsafen.goalswizard.ui.main.coachmarks.Page
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.ShareItemDialog
import com.dorsafen.goalswizard.ui.web.WebActivity
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class HabitsFragment : BaseFragment(false), SocialShareInterface, OnItemClickListener {

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private var _binding: FragmentHabitsBinding? = null
    /**
     * Scoped to the host activity, so values set here are seen by other observers of the same view
     * model and outlive this view.
     */
    internal val habitsViewModel: HabitsViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * The same list instance is given to the adapter and is mutated in place, so swipe positions,
     * lookups by objectId and the adapter all see the latest data.
     */
    private val habitsDataSource = mutableListOf<Task>()
    private val cardOptionsDisplayOptionsDialogFragment = DisplayOptionsDialogFragment()
    /**
     * The tag matches the one passed to show further down, so this lookup and that show refer to
     * the same fragment entry.
     */
    private val habitsDisplayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment()
    }
    private val contextMenuDialogFragment: ContextMenuDialogFragment = ContextMenuDialogFragment.newInstance()
    /**
     * Throws if read before onCreateView or after onDestroyView.
     */
    internal val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contextMenuDialogFragment.headerIconId = R.drawable.ic_activity_dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentHabitsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        // Paired with removePage in onDestroyView.
        CoachMarkController.addPage(requireActivity(), Page.PageNames.HabitsFragment)

        val adapter = HabitsAdapter(
            habitsDataSource, object : ShareItemDialog.ShareItemClickListener {
                override fun edit(any: IShareObject) {
                    // Only Task objects are forwarded; any other IShareObject is ignored.
                    if (any is Task) habitsViewModel.shareTask.value = any
                }
            }, object : TargetClickListener {
                override fun onTargetClick(task: Task) {
                    habitsViewModel.tracingHistoryPageSelectedTask.value = task
                }
            }
        ).also {
            // Sub-task clicks from rows come back to setOnSubTaskItemClickListener in this
            // fragment.
            it.subTaskListener = this
        }
        // This helper handles drag-to-reorder; a second ItemTouchHelper below handles swipe menus
        // on the same RecyclerView.
        ItemTouchHelper(ItemMoveCallback(adapter)).attachToRecyclerView(binding.habitsRv)
        // Receives the list after a move so the view model can store each habit's new order index.
        adapter.dataPosChangedListener { list ->
            habitsViewModel.setActivityOrderIndexData(list)
        }
        adapter.setOnContextMenuClickListener { task ->
            habitsContextMenu(task)
        }

        binding.habitSearchView.init()
        binding.habitSearchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves the SearchView's own submit handling in place.
                habitsViewModel.searchKeyWordLiveData.postValue(query)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                habitsViewModel.searchKeyWordLiveData.postValue(newText)
                return false
            }

        })
        // Keeps the search field from holding focus when the page opens.
        binding.habitSearchView.clearFocus()

        binding.habitsRv.adapter = adapter
        RecyclerViewSwipeMenu(context, binding.habitsRv).also { helper ->
            ItemTouchHelper(helper).attachToRecyclerView(binding.habitsRv)
            // Only non-null ACTION_DOWN events reach the swipe helper; other actions are dropped.
            mainViewModel.onTouchLiveData.observe(viewLifecycleOwner, Observer { event ->
                if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                    helper.onActionDown(event)
                }
            })

            helper.setOnClickListener { menuItem, position ->
                if (position in habitsDataSource.indices) {
                    val task = habitsDataSource[position]
                    when (menuItem.itemId) {
                        R.id.delete_todo, R.id.delete -> {
                            StandardDialogsUtils.deleteMoveItem(
                                context, getString(R.string.habits),
                                HabitsDeleteListener(task, this, adapter)
                            )
                        }
                        R.id.highest_priority -> {
                            // The Task in habitsDataSource is changed in place before it is saved.
                            task.priorityLevel = PriorityType.Highest
                            habitsViewModel.saveTask(task)
                        }
                        R.id.high_priority -> {
                            task.priorityLevel = PriorityType.High
                            habitsViewModel.saveTask(task)
                        }
                        R.id.normal_priority -> {
                            task.priorityLevel = PriorityType.Normal
                            habitsViewModel.saveTask(task)
                        }
                    }
                }
            }
        }

        habitsDisplayOptionsDialogFragment.setOnClickListener {
            when (it.id) {
                // The clicked id arrives as a Long, so each resource id is converted before
                // comparing.
                R.id.display_options_habits_button_card_view_options.toLong() -> {
                    habitsDisplayOptionsDialogFragment.dismiss()
                    cardOptionsDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, null)
                }
                R.id.display_options_habits_button_send_print.toLong() -> {
                    habitsDisplayOptionsDialogFragment.dismiss()
                    openPrintDialog(this)
                }
                R.id.display_options_habits_button_mini_guide.toLong() -> {
                    habitsDisplayOptionsDialogFragment.dismiss()
                    habitsViewModel.openMiniGuideFragment.value = true
                }
                else -> {
                    // Any id not handled above goes to the view model's habits menu manager.
                    habitsViewModel.menuManagerHabits.itemClick(it)
                }
            }
        }

        cardOptionsDisplayOptionsDialogFragment.headerTitle = getString(R.string.card_view_options)
        cardOptionsDisplayOptionsDialogFragment.setOnClickListener {
            habitsViewModel.menuCardOptionsManager.itemClick(it)
        }
        habitsViewModel.cardOptionsLiveData.observe(viewLifecycleOwner, Observer {
            cardOptionsDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })
        habitsViewModel.habitDisplayOptionsLiveData.observe(viewLifecycleOwner, Observer {
            habitsDisplayOptionsDialogFragment.menuItemsLiveData.value = it
        })
        // Each emission replaces the whole list and redraws every row; the hint is shown only when
        // the list is empty, and the new size is copied into the view model.
        habitsViewModel.dataSetLiveData.observe(viewLifecycleOwner, Observer {
            binding.tapToAddHabitTv.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
            habitsDataSource.clear()
            habitsDataSource.addAll(it)
            adapter.notifyDataSetChanged()
            habitsViewModel.habitsDataSourceSize = habitsDataSource.size
        })
        binding.tapToAddHabitTv.setOnClickListener {
            // Posts the current count, so with three habits the value 3 is sent.
            habitsViewModel.addHabit.value = habitsDataSource.size
        }

        habitsViewModel.showHabitsDisplayOptionsDialogFragment.observe(viewLifecycleOwner, {
            if (it != null) {
                habitsDisplayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
                // Reset to null so the dialog is not shown again when a new view starts observing
                // the same value.
                habitsViewModel.showHabitsDisplayOptionsDialogFragment.value = null
            }
        })
    }

    override fun setOnSubTaskItemClickListener(task: Task?) {
        // A null task is ignored.
        task?.also {
            habitsViewModel.subTask.value = task
        }
    }

    private fun openWebPage() {
        val intent = Intent(requireActivity(), WebActivity::class.java)
        intent.putExtra("title", resources.getString(R.string.my_habits))
        intent.putExtra(
            "url",
            resources.getString(R.string.learn_more_url_habit)
        )
        startActivity(intent)
    }

    private fun habitsContextMenu(task: Task) {
        val color = ContextCompat.getColor(requireContext(), R.color.red)
        // The view model fills the menu for this task before the dialog is shown.
        habitsViewModel.prepareContextMenu(task, contextMenuDialogFragment, color)
        contextMenuDialogFragment.show(requireActivity().supportFragmentManager, "ContextMenuDialogFragment")

        // Set on each call, replacing the listener from the previous habit.
        contextMenuDialogFragment.setOnClickListener { obj, menuItem ->
            val itaskContextMenu = obj as? Task ?: return@setOnClickListener
            when (menuItem.itemId) {
                R.id.add_sub_task_habit -> {
                    addSubTaskClick(itaskContextMenu)
                }
                R.id.edit -> {
                    habitsViewModel.editTask.value = itaskContextMenu
                }
                R.id.add_view_journal -> {
                    habitsViewModel.addDiary.value = itaskContextMenu
                }
                R.id.view_tracking_history -> {
                    habitsViewModel.tracingHistoryPageSelectedTask.value = itaskContextMenu
                }
                R.id.pause -> {
                    // The habit is looked up again by objectId so the instance held in
                    // habitsDataSource is the one changed; if none matches, nothing is saved.
                    val pausedTask = habitsDataSource.find {
                        it.objectId == itaskContextMenu.objectId
                    }
                    pausedTask?.also { task ->
                        // Reactivated, the habit starts again today; paused, it is put on hold
                        // (isOnHold), which keeps it scheduled and in this list.
                        if (task.isOnHold) task.safeScheduleDate = removeTime(Date())
                        task.setupIsOnHold(!task.isOnHold)
                    }
                    pausedTask?.let { habitsViewModel.saveTask(it) }
                }
                R.id.share -> {
                    habitsViewModel.shareTask.value = itaskContextMenu
                }
                R.id.duplicate_habit -> {
                    habitsViewModel.duplicateHabit(itaskContextMenu)
                }
                R.id.delete -> {
                    openDialog(itaskContextMenu)
                }
            }
            // Runs after every handled choice, including ids that match no branch.
            contextMenuDialogFragment.dismiss()
        }
    }

    private fun addSubTaskClick(task: Task) {
        habitsViewModel.subTask.value = task
    }

    private fun openDialog(mTask: Task) {
        val dialog: AlertDialog.Builder = AlertDialog.Builder(
            ContextThemeWrapper(
                requireContext(),
                R.style.AlertDialogCustom
            )
        )
            .setTitle(getString(R.string.delete_caps_lock_on))
            .setMessage(R.string.habit_delete_desc)
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                val task = habitsDataSource.find { it.objectId == mTask.objectId }
                task?.let { habitsViewModel.deleteTask(it) }
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->
            }
        dialog.create().show()
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // A temporary RecyclerView shares the same adapter so the share image matches the list;
        // the layout listener reports back once it has been laid out.
        binding.shareRecyclerViewHabits.tempRv.adapter = binding.habitsRv.adapter
        binding.shareRecyclerViewHabits.tempRv.viewTreeObserver
            .addOnGlobalLayoutListener(ShareLayoutListener(callback, this))
    }

    override fun socialShareContentReady() {
        // Detaches the shared adapter once the share content has been captured.
        binding.shareRecyclerViewHabits.tempRv.adapter = null
    }

    override fun socialShareMessageSubject(): String = getString(R.string.my_habits)

    override fun socialShareMessageBody(isHTML: Boolean): String {
        var string = ""
        // With items "A" and "B" and isHTML false the result is the text of A, a blank line, then
        // the text of B; a null or empty value gives an empty string.
        habitsViewModel.dataSetLiveData.value?.forEach {
            if (string.isNotEmpty()) string += if (isHTML) "<br><br>" else "\n\n"
            string += Task.textOfTask(it, false, isHTML)
        }
        return string
    }

    override fun onDestroyView() {
        CoachMarkController.removePage(Page.PageNames.HabitsFragment)
        // Cleared before super so no binding is kept after the view is gone.
        _binding = null
        super.onDestroyView()
    }
}
