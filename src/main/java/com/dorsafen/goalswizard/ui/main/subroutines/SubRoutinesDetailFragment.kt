/*
 * Builds and edits the sub-routine list of the task held by the shared ActivityDetailsViewModel.
 * On view creation it copies that model's current sub-routines into a local mutable list and shows
 * them in a RecyclerView with an ItemMoveCallback touch helper and a swipe menu whose delete item
 * removes entries. New entries come from a title field plus hour and minute pickers whose combined
 * minutes wait in tempDuration until the entry is created. On Done, a pending title is appended,
 * the list must be non-empty, each item is saved when the parent task has a positive objectId, and
 * the list is posted back before navigating back.
 */
package com.dorsafen.goalswizard.ui.main.subroutines

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSubRoutineDetailBinding
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.services.OnChangedSubRoutineListener
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.controls.ItemMoveCallback
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.wizard.getFromIntDuration
import com.dorsafen.goalswizard.wizard.database.models.Task

class SubRoutinesDetailFragment : BaseFragment(false), OnChangedSubRoutineListener {
    private var _binding: FragmentSubRoutineDetailBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!
    /**
     * activityViewModels scopes these three models to the hosting activity, so other fragments of
     * that activity see the same instances.
     */
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val subRoutineViewModel: SubRoutinesViewModel by activityViewModels()
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Snapshot of the parent task taken in onViewCreated; it may be null and is passed as-is to
     * getSubRoutine.
     */
    var task: Task? = null
    /**
     * Minutes picked for the next sub-routine, computed as hours * 60 + minutes; 1 hour 30 minutes
     * gives 90. Reset to 0 once an entry is created or the form is reset.
     */
    private var tempDuration = 0

    private lateinit var subRoutineDetailAdapter: SubRoutinesDetailAdapter

    override val screenEventName: String get() {
        return "Add_Sub_Routines"
    }

    /**
     * Working copy of the sub-routines; it reaches activityDetailsViewModel only on Done, though
     * swipe deletions hit subRoutineViewModel at once.
     */
    private var subRoutinesList: MutableList<Task> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the back/done menu never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.add_sub_routines))
        _binding = FragmentSubRoutineDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is passed as the OnChangedSubRoutineListener, so reorders come back through
        // setOnChangedSubRoutineListener.
        subRoutineDetailAdapter = SubRoutinesDetailAdapter(this)
        val callback: ItemTouchHelper.Callback = ItemMoveCallback(subRoutineDetailAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(binding.subRoutineDetailRV)
        binding.subRoutineDetailRV.adapter = subRoutineDetailAdapter
        // A second ItemTouchHelper on the same RecyclerView drives the swipe menu, separate from
        // the move helper above.
        val menu = RecyclerViewSwipeMenu(requireContext(), binding.subRoutineDetailRV)
        val itemTouchHelperM = ItemTouchHelper(menu)
        itemTouchHelperM.attachToRecyclerView(binding.subRoutineDetailRV)

        // Forwards only ACTION_DOWN touches published by MainViewModel to the swipe menu; other
        // actions and null events are ignored.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner, Observer {
            if (it?.action == MotionEvent.ACTION_DOWN) {
                menu.onActionDown(it)
            }
        })

        menu.setOnClickListener { menuItem, index ->
            if (menuItem.itemId == R.id.delete) {
                // The bounds check makes an out-of-range index a no-op instead of an exception.
                if (index >= 0 && index < subRoutinesList.size) {
                    val deletedItem = subRoutinesList[index]
                    subRoutinesList.removeAt(index)
                    subRoutineViewModel.delete(deletedItem)
                    subRoutineDetailAdapter.notifyDataSetChanged()
                }
            }
        }
        // Read once; later changes to taskLiveData are not observed here.
        task = activityDetailsViewModel.taskLiveData.value
        // The task name row stays in its layout visibility unless the task exists and has a
        // non-empty name.
        if (task != null && task?.name != "") {
            binding.subRoutineDetailTaskName.visibility = View.VISIBLE
            binding.subRoutineDetailTaskName.text = task?.name
        }
        setupCreateSubTaskSection()
        // Runs after the adapter is created in this method, because it calls setData on it.
        setupSubTasksList()
    }

    private fun setupCreateSubTaskSection() {
        binding.createSubTaskBtn.setOnClickListener {
            val title = binding.subTaskDetailTitleET.text.toString()
            if (title.trim().isNotEmpty()) {
                // The order index is the current list size, so the new entry goes last; with three
                // entries it gets 3.
                val subTask = subRoutineViewModel.getSubRoutine(
                        title,
                        task,
                        subRoutinesList.size
                )
                // Duration is copied before tempDuration and the pickers are cleared.
                subTask.duration = tempDuration
                tempDuration = 0
                updateDuration(0)
                subRoutinesList.add(subTask)
                subRoutineDetailAdapter.setData(subRoutinesList)
                subRoutineDetailAdapter.notifyDataSetChanged()
            }
            // Runs even for a blank or whitespace title, so such input is simply cleared.
            resetCreateSubTaskSection()
        }
        binding.subTaskDetailTitleET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // An empty title hides the set-time and create buttons and shows the duration text
            // instead.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    binding.btnSetTime.visibility = View.GONE
                    binding.createSubTaskBtn.visibility = View.GONE
                    binding.subTaskTimeTextView.visibility = View.VISIBLE
                } else {
                    binding.btnSetTime.visibility = View.VISIBLE
                    binding.createSubTaskBtn.visibility = View.VISIBLE
                    binding.subTaskTimeTextView.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })
        binding.btnSetTime.setOnClickListener {
            binding.subRoutineDurationContainer.visibility =
                    if (binding.subRoutineDurationContainer.visibility == View.VISIBLE)
                        View.GONE
                    else
                        View.VISIBLE

            // The button reads "hide" while either the duration text or the picker container is
            // visible.
            binding.btnSetTime.text = if (binding.subTaskTimeTextView.visibility == View.VISIBLE || binding.subRoutineDurationContainer.visibility == View.VISIBLE)
                getString(R.string.hide_duration)
            else
                getString(R.string.set_duration)

        }
        binding.subTaskTimeTextView.setOnClickListener {
            binding.subRoutineDurationContainer.visibility =
                    if (binding.subRoutineDurationContainer.visibility == View.VISIBLE)
                        View.GONE
                    else
                        View.VISIBLE

            binding.btnSetTime.text = if (binding.subTaskTimeTextView.visibility == View.VISIBLE || binding.subRoutineDurationContainer.visibility == View.VISIBLE)
                getString(R.string.hide_duration)
            else
                getString(R.string.set_duration)
        }

        with(binding.npDurationHours) {
            // With wrapping off, scrolling past 23 stops instead of jumping back to 0.
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 23
        }

        binding.npDurationHours.setOnValueChangedListener { picker, oldVal, newVal ->
            tempDuration = newVal * 60 + binding.npDurationMinutes.value
            updateDuration(tempDuration)
        }

        with(binding.npDurationMinutes) {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 59
        }

        binding.npDurationMinutes.setOnValueChangedListener { picker, oldVal, newVal ->
            tempDuration = binding.npDurationHours.value * 60 + newVal
            updateDuration(tempDuration)
        }

        // With no duration chosen, this collapses the pickers; otherwise it clears the duration to
        // 0 but leaves the pickers open.
        binding.btnUnsetDuration.setOnClickListener {
            binding.subTaskTimeTextView.visibility = View.GONE
            binding.btnSetTime.visibility = View.VISIBLE
            binding.btnSetTime.text = getString(R.string.hide_duration)
            if (tempDuration == 0) {
                binding.subRoutineDurationContainer.visibility = View.GONE
                binding.btnSetTime.text = getString(R.string.set_duration)
            } else {
                tempDuration = 0
                updateDuration(0)
            }
        }

    }

    private fun updateDuration(duration: Int) {
        // The total minutes are split through getHours and getMinutes so the pickers can be synced
        // to any duration, including 0 after a reset.
        val hours = getHours(duration)

        val minutes = getMinutes(duration)
        // Pickers are only written when their shown value differs.
        if (binding.npDurationHours.value != hours)
            binding.npDurationHours.value = hours
        if (binding.npDurationMinutes.value != minutes)
            binding.npDurationMinutes.value = minutes

        // A positive duration replaces the set-time button with its formatted text; zero restores
        // the button.
        if (duration > 0) {
            binding.btnSetTime.visibility = View.GONE
            binding.subTaskTimeTextView.text = getFromIntDuration(duration)
            binding.subTaskTimeTextView.visibility = View.VISIBLE
        } else {
            binding.btnSetTime.visibility = View.VISIBLE
            binding.subTaskTimeTextView.text = ""
            binding.subTaskTimeTextView.visibility = View.GONE
        }

        // The singular label is used only for exactly one hour; zero reads "hours".
        binding.tvLabelDurationHours.text =
                when (getHours(duration)) {
                    1 -> "hour"
                    else -> "hours"
                }
    }

    private fun resetCreateSubTaskSection() {
        // Clearing the text fires the TextWatcher, whose empty branch makes subTaskTimeTextView
        // visible, so the hide below must come after this call.
        binding.subTaskDetailTitleET.setText("")
        binding.btnSetTime.visibility = View.GONE
        binding.btnSetTime.setText(R.string.set_duration)
        binding.subTaskTimeTextView.visibility = View.GONE
        binding.subRoutineDurationContainer.visibility = View.GONE
        tempDuration = 0
        updateDuration(0)
    }

    private fun setupSubTasksList() {
        // A null value leaves the list as it is; otherwise items are appended to whatever
        // subRoutinesList already holds.
        activityDetailsViewModel.subRoutinesLiveData.value?.let { subRoutines ->
            subRoutines.forEach {
                subRoutinesList.add(it)
            }
            subRoutineDetailAdapter.setData(subRoutinesList)
            subRoutineDetailAdapter.notifyDataSetChanged()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_done, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                // Back only navigates when the list has at least one entry; otherwise a dialog
                // explains why.
                if (validate()) {
                    navController?.popBackStack()
                }
            }
            R.id.done -> {
                // A title typed but not confirmed with the create button is still committed here.
                addSubTask()
                subRoutineDetailAdapter.removeFocus()
                if (validate()) {
                    // Requires taskLiveData and its objectId to be non-null. Items are saved one
                    // by one only when objectId is positive; otherwise the list is only posted
                    // back.
                    if (activityDetailsViewModel.taskLiveData.value?.objectId!! > 0) {
                        subRoutinesList.forEach {
                            subRoutineViewModel.saveSubRoutine(it)
                        }
                    }
                    // postValue delivers asynchronously on the main thread, and it hands over this
                    // same list instance.
                    activityDetailsViewModel.subRoutinesLiveData.postValue(subRoutinesList)
                    navController?.popBackStack()
                }
            }
        }
        return true
    }

    private fun validate(): Boolean {
        if (subRoutinesList.isEmpty()) {
            val msg = getString(R.string.please_add_at_least_one_sub_routine)
            openDialog(msg)
            return false
        }
        return true
    }

    /**
     * Shows the message with a single OK button that only dismisses it.
     */
    private fun openDialog(message: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(
                ContextThemeWrapper(requireContext(), R.style.AlertDialogCustom)
        )
        val dialog = builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                .create()
        dialog.show()
    }

    private
    /**
     * Unlike the create button, this does not reset the form or tempDuration.
     */
    fun addSubTask() {
        val title = binding.subTaskDetailTitleET.text.toString()
        if (title != "" && title.trim().isNotEmpty()) {
            val subTask =
                    subRoutineViewModel.getSubRoutine(
                            title,
                            task,
                            subRoutinesList.size
                    )
            subTask.duration = tempDuration
            subRoutinesList.add(subTask)
        }
    }

    /**
     * Renumbers serverOrderIndex to list position; after moving the third of three items to the
     * front, the items hold 0, 1, 2 in the new order.
     */
    override fun setOnChangedSubRoutineListener(subRoutineList: List<Task>) {
        subRoutineList.forEachIndexed { index, task ->
            task.serverOrderIndex = index
        }
        subRoutineDetailAdapter.notifyDataSetChanged()
    }
}
