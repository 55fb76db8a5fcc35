/*
 * Runs a screen for editing the sub-tasks of the task held in ActivityDetailsViewModel. When the
 * view is created, the existing sub-tasks are copied into subTaskList, which the adapter displays.
 * New entries are built from the title field, the reminder switch and the picked time. Swipe-menu
 * deletes remove an entry and call the view model at once, whereas additions are saved only when
 * Done is pressed. Done also commits any typed title, saves every entry when the task has a
 * positive objectId, and posts the list back before leaving.
 */
package com.dorsafen.goalswizard.ui.main.subtask

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSubTaskDetailBinding
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.services.OnChangedSubTasksListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.viewmodels.SubTaskViewModel
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task

class SubTaskDetailFragment : BaseFragment(false), OnChangedSubTasksListener {
    private var _binding: FragmentSubTaskDetailBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because _binding is set in one and
     * cleared in the other; reading it outside that window throws.
     */
    private val binding get() = _binding!!
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val subTaskViewModel: SubTaskViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Snapshot of the task read once in onViewCreated and attached to each new sub-task.
     */
    var task: Task? = null
    /**
     * Working list behind the adapter; its order, and the orderIndex values set on reorder, define
     * the sub-task order that is saved and posted back.
     */
    private val subTaskList = mutableListOf<SubTasks>()
    private lateinit var subTaskDetailAdapter: SubTaskDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(R.string.add_sub_task)
        _binding = FragmentSubTaskDetailBinding.inflate(inflater, container, false)
        return binding.root

    }

    override val screenEventName = "Add_Sub_Tasks"

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment itself is passed to the adapter; it implements OnChangedSubTasksListener
        // through setOnChangedSubTaskListener.
        subTaskDetailAdapter = SubTaskDetailAdapter(this)
        // Two ItemTouchHelpers share the RecyclerView: this one uses ItemMoveCallback over the
        // adapter, and the second one drives the swipe menu.
        val callback: ItemTouchHelper.Callback = ItemMoveCallback(subTaskDetailAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(binding.subTaskDetailRV)
        binding.subTaskDetailRV.adapter = subTaskDetailAdapter
        val helper =
            RecyclerViewSwipeMenu(requireContext(), binding.subTaskDetailRV)
        ItemTouchHelper(helper).attachToRecyclerView(binding.subTaskDetailRV)
        // Touch events come from MainViewModel; only ACTION_DOWN events are forwarded to the swipe
        // menu helper.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) {
            if (it != null && it.action == MotionEvent.ACTION_DOWN) {
                helper.onActionDown(it)
            }
        }
        helper.setOnClickListener { menuItem, position ->
            when (menuItem.itemId) {
                R.id.delete -> {
                    // Positions outside the current list are ignored, so a stale index after
                    // removals does nothing.
                    if (position in 0 until subTaskList.size) {
                        val subTaskId = subTaskList[position]
                        subTaskList.removeAt(position)
                        // Deletion goes to the view model immediately, even if the user later
                        // leaves with Back.
                        subTaskViewModel.delete(subTaskId)
                        subTaskDetailAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

        // Read once, so later changes to taskLiveData are not reflected here; the name label is
        // shown only for a non-null, non-empty name.
        task = activityDetailsViewModel.taskLiveData.value
        if (task != null && task?.name != "") {
            binding.subTaskDetailTaskName.visibility = View.VISIBLE
            binding.subTaskDetailTaskName.text = task?.name
        }
        setupCreateSubTaskSection()
        setupSubTasksList()
    }

    //region Create Sub Task section
    private fun setupCreateSubTaskSection() {
        binding.createSubTaskBtn.setOnClickListener {
            val newTitle = binding.subTaskDetailTitleET.text.toString()
            // Whitespace-only titles add nothing, but the section is still reset below.
            if (newTitle.trim().isNotEmpty()) {
                val subTaskItem = subTaskViewModel.getSubTask(
                    title = newTitle,
                    task = task,
                    orderIndex = subTaskList.size
                )
                subTaskItem.reminderEnabled = binding.swReminder.isChecked
                subTaskItem.time = pickedTime()
                subTaskList.add(subTaskItem)
                subTaskDetailAdapter.setData(subTaskList)
                subTaskDetailAdapter.notifyDataSetChanged()
            }
            resetCreateSubTaskSection()
        }

        // handle shows and hide buttons by title edit text changes
        binding.subTaskDetailTitleET.addTextChangedListener(object: TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text hides both buttons. Otherwise the set-time button becomes INVISIBLE
                // rather than VISIBLE while a time is displayed, so it keeps its layout space.
                if(s.toString().isEmpty()){
                    binding.btnSetTime.visibility = View.GONE
                    binding.createSubTaskBtn.visibility = View.GONE
                }else {
                    binding.btnSetTime.visibility = if (binding.subTaskTimeTextView.visibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
                    binding.createSubTaskBtn.visibility = View.VISIBLE
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // toggle the time picker on button click
        binding.btnSetTime.setOnClickListener {
            // Opens or closes the picker. The label returns to set_time only when both the time
            // text and the picker are hidden.
            binding.subTaskReminderContainer.visibility = if(binding.subTaskReminderContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if(binding.subTaskTimeTextView.visibility != View.VISIBLE && binding.subTaskReminderContainer.visibility != View.VISIBLE) {
                binding.btnSetTime.setText(R.string.set_time)
            }
        }

        // toggle the time picker when the time text view is clicked
        binding.subTaskTimeTextView.setOnClickListener {
            binding.subTaskReminderContainer.visibility = if(binding.subTaskReminderContainer.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if(binding.subTaskTimeTextView.visibility != View.VISIBLE && binding.subTaskReminderContainer.visibility != View.VISIBLE) {
                binding.btnSetTime.setText(R.string.set_time)
            }
        }

        // update time text view with time picker change
        binding.singleDayPickerSubTask.addOnDateChangedListener { widget, date ->
            binding.btnSetTime.visibility = View.INVISIBLE
            // Choosing a date hides the set-time button and shows the formatted time, which
            // pickedTime then reads for new entries.
            binding.subTaskTimeTextView.visibility = View.VISIBLE
            binding.subTaskTimeTextView.text = date.toDisplayTimeString(requireContext())
        }

        // hide the time text view and turn the reminder off on button click
        binding.btnUnsetTime.setOnClickListener {
            // Clearing the time also turns the reminder off, because the reminder switch is only
            // allowed on while a time is shown.
            binding.subTaskTimeTextView.visibility = View.GONE
            binding.swReminder.isChecked = false
            binding.btnSetTime.visibility = View.VISIBLE
            binding.btnSetTime.setText(R.string.hide_time)
        }

        // check if the user has set a time before adding the reminder
        binding.swReminder.setOnCheckedChangeListener { buttonView, isChecked ->
            if (binding.subTaskTimeTextView.visibility == View.VISIBLE || !isChecked){
                binding.reminderImv.visibility = if(isChecked) View.VISIBLE else View.GONE
            } else {
                binding.swReminder.isChecked = false
                showDialog(
                    requireContext(),
                    getString(R.string.please_set_the_time_in_order_to_add_reminder)
                )
            }
        }
    }

    /**
     * Restores the create section to its starting state. Clearing the text also fires
     * onTextChanged, which hides the buttons.
     */
    private fun resetCreateSubTaskSection() {
        binding.subTaskDetailTitleET.setText("")
        binding.swReminder.isChecked = false
        binding.btnSetTime.visibility = View.GONE
        binding.btnSetTime.setText(R.string.set_time)
        binding.subTaskTimeTextView.visibility = View.GONE
        binding.subTaskReminderContainer.visibility = View.GONE

    }
    //endregion

    private fun setupSubTasksList() {
        // Copied once; a null value leaves the list empty and the adapter is not given data.
        val subTasks = activityDetailsViewModel.subTaskLiveData.value
        if (subTasks != null) {
            for (subTask in subTasks) {
                subTaskList.add(subTask)
            }
            subTaskDetailAdapter.setData(subTaskList)
            subTaskDetailAdapter.notifyDataSetChanged()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.done -> {
                // Commits a title still in the field before saving, so typing without pressing the
                // create button still adds the entry.
                addSubTask()
                // Called before saving, so the adapter can drop its focus first.
                subTaskDetailAdapter.removeFocus()
                // Saving happens only for a task whose objectId is above 0. Otherwise the list is
                // handed back only through subTaskLiveData below.
                if (activityDetailsViewModel.taskLiveData.value?.objectId!! > 0L) {
                    for (subTaskItem in subTaskList) {
                        subTaskViewModel.saveSubTask(subTaskItem)
                    }
                }
                // postValue delivers the list on the main thread after this call returns, so
                // observers see it after the pop below.
                activityDetailsViewModel.subTaskLiveData.postValue(subTaskList)
                navController?.popBackStack()
            }
        }
        return true
    }

    private fun addSubTask() {
        val subTaskTitle = binding.subTaskDetailTitleET.text.toString()
        // Shares the create button's rules for title, reminder, time and orderIndex, but does not
        // reset the input section or notify the adapter.
        if (subTaskTitle == "") return
        if (subTaskTitle.trim().isNotEmpty()) {
            val subTaskItem = subTaskViewModel.getSubTask(
                title = subTaskTitle,
                task = task,
                orderIndex = subTaskList.size
            )
            subTaskItem.reminderEnabled = binding.swReminder.isChecked
            subTaskItem.time = pickedTime()
            subTaskList.add(subTaskItem)
        }
    }

    /** The time picked for the new sub-task while its time shows, else none. */
    private fun pickedTime(): String =
        if (binding.subTaskTimeTextView.visibility == View.VISIBLE) binding.singleDayPickerSubTask.date.toTimeString() else ""

    /**
     * The parameter shadows the field. Entries get consecutive orderIndex values from 0 in list
     * order: after moving C to the front of [A, B, C], C becomes 0, A 1 and B 2.
     */
    override fun setOnChangedSubTaskListener(subTaskList: List<SubTasks>) {
        var i = 0
        for (subTask in subTaskList) {
            subTask.orderIndex = i++
        }
        subTaskDetailAdapter.notifyDataSetChanged()
    }
}
