/*
 * Edits one list item. onCreate reads the item's object id and a color from the arguments and
 * passes the id to the view model's initialize. onViewCreated observes the view model and fills
 * the title, note, priority group and reminder picker from each item it emits. That item is held
 * in the swListItem field, which the click, switch and date listeners change directly and which
 * done later saves. The view model is initialized in onCreate, before the observer is registered
 * in onViewCreated.
 */
package com.dorsafen.goalswizard.ui.main.journal.lists.edititem

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentEditListsItemBinding
import com.dorsafen.goalswizard.extensions.collapse
import com.dorsafen.goalswizard.extensions.isExpanded
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.SWListItem

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditListsItemFragment : BaseFragment(false) {
    private var _binding: FragmentEditListsItemBinding? = null
    /**
     * Throws if read before onCreateView assigns _binding.
     */
    private val binding get() = _binding!!
    private val listsItemViewModel: ListsItemViewModel by viewModels()
    /**
     * Defaults to 0 when the argument is missing, and that 0 is passed to initialize unchanged.
     */
    private var listsItemObjectId = 0L
    /**
     * Replaced by each item the observer receives, so listeners and done always act on the most
     * recently emitted instance.
     */
    private var swListItem : SWListItem = SWListItem()
    private var selectedDate: Date? = null
    /**
     * Color string from the arguments; an empty value leaves the layout's own title colors in
     * place.
     */
    private var color = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        arguments?.let {
            listsItemObjectId = it.getLong("sw_list_item_object_id", 0)
            color = it.getString("sw_list_item_color", "")
        }
        listsItemViewModel.initialize(listsItemObjectId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(getString(R.string.edit_item))
        _binding = FragmentEditListsItemBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listsItemViewModel.swListItems.observe(viewLifecycleOwner) { swListItem->
            this.swListItem = swListItem
            // The argument color replaces whatever color the emitted item carried, on every
            // emission.
            this.swListItem.color = color

            if (this.swListItem.color.isNotEmpty()){
                // Color.parseColor throws IllegalArgumentException for an unrecognised string;
                // only the empty case is skipped.
                binding.editListItemTitle.setTextColor(Color.parseColor(this.swListItem.color))
                binding.editListItemTitle.setHintTextColor(Color.parseColor(this.swListItem.color))
            }
            binding.editListItemTitle.setText(this.swListItem.name)
            binding.editListItemNote.setText(this.swListItem.note)
            binding.editListItemNote.setOnFocusChangeListener { _, hasFocus ->
                KeyboardBulletNumber.initBulletNumber(binding.editListItemNote, hasFocus)
            }

            // Picks the radio id and header label for the stored level; any other value falls
            // through to rb_none with the "none" label.
            val checked = when(this.swListItem.priorityLevel){
                PriorityType.Normal->{
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.normal))
                    R.id.rb_normal
                }
                PriorityType.High->{
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.high))
                    R.id.rb_high
                }
                PriorityType.Highest->{
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.highest))
                    R.id.rb_highest
                }
                else->{
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.none))
                    R.id.rb_none
                }
            }
            // RadioGroup.check does not call the buttons' click listeners, so swListItem.priority
            // is not rewritten by this step.
            if (binding.rgPriority.checkedRadioButtonId != checked){
                binding.rgPriority.check(checked)
            }
            // Both sections are set up again on every emission, so they reflect the current
            // swListItem.
            initHighPrioritySection()
            initReminderSection()
        }
    }

    private fun initHighPrioritySection() {
        binding.priorityContainer.root = binding.editListItemContainer
        binding.priorityContainer.setOnHeaderClickListener {
           binding.priorityContainer.collapseWithTransition(true)
        }
        // Shared by all four buttons; it writes priority as a plain string, empty for none, and
        // keeps the header label in step with it.
        val priorityClick = View.OnClickListener { view ->
            when (view.id) {
                R.id.rb_none -> {
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.none))
                    swListItem.priority = ""
                }
                R.id.rb_normal -> {
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.normal))
                    swListItem.priority = "Normal"
                }
                R.id.rb_high -> {
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.high))
                    swListItem.priority = "High"
                }
                R.id.rb_highest -> {
                    binding.priorityContainer.setHeaderLabel2Text(getString(R.string.highest))
                    swListItem.priority = "Highest"
                }
            }
        }
        binding.rbNone.setOnClickListener(priorityClick)
        binding.rbNormal.setOnClickListener(priorityClick)
        binding.rbHigh.setOnClickListener(priorityClick)
        binding.rbHighest.setOnClickListener(priorityClick)
    }

    private fun initReminderSection() {
        // The reminder counts as set only when both a non-empty time string and a date exist;
        // otherwise the label is cleared and the switch turned off.
        if (!swListItem.reminderTime.isNullOrEmpty() && swListItem.reminderDate != null) {

            binding.tvAlarm.text = swListItem.getTime(requireContext())
            binding.swReminder.isChecked = true

            // True when the container's expanded state and the switch disagree; the switch was
            // just checked, so this calls collapse only while the container is not expanded.
            if ((binding.containerReminder.isExpanded && !binding.swReminder.isChecked) ||
                (!binding.containerReminder.isExpanded && binding.swReminder.isChecked)
            ) {
                binding.editListItemContainer.collapse(R.id.container_reminder)
            }
            val calendar = Calendar.getInstance()
            // rawOffset is the zone's standard offset in milliseconds, without daylight saving; at
            // UTC+2 it is 7,200,000.
            val offset = calendar.timeZone.rawOffset
            // Any null here returns from the whole method, so the listeners registered below are
            // then not set.
            var time = toTime(swListItem.reminderTime ?: return)?.time ?: return

            time += offset
            // Default date in milliseconds is the parsed time plus the raw offset plus the stored
            // date.
            val date = Date(time+(swListItem.reminderDate?.time ?: return))
            binding.singleDayPickerLists.setDefaultDate(date)
        } else {
            binding.tvAlarm.text = ""
            binding.swReminder.isChecked = false
        }
        // After the user toggles the switch, the same mismatch test decides whether collapse is
        // called on the reminder container.
        binding.swReminder.setOnClickListener {
            if ((binding.containerReminder.isExpanded && !binding.swReminder.isChecked) ||
                (!binding.containerReminder.isExpanded && binding.swReminder.isChecked)
            ) {
                binding.editListItemContainer.collapse(R.id.container_reminder)
            }
        }
        // Unchecking clears both reminder fields on the item; checking sets nothing until a date
        // is picked.
        binding.swReminder.setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                swListItem.reminderDate = null
                swListItem.reminderTime = ""
            }
        }
        binding.headerContainerAlarm.setOnClickListener {
            binding.singleDayPickerLists.visibility = if (binding.singleDayPickerLists.visibility ==
                    View.VISIBLE
                ) View.GONE else View.VISIBLE
        }
        // Splits the picked date into a date with its time removed and a time string, the two
        // fields the check at the top of this method requires.
        binding.singleDayPickerLists.addOnDateChangedListener{_, date ->
            selectedDate = date
            swListItem.reminderDate = removeTime(date)
            swListItem.reminderTime = date.toTimeString()
            binding.tvAlarm.text = swListItem.getTime(requireContext())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_save, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Pops without saving; edits made to swListItem stay only in memory.
            R.id.back -> navController?.popBackStack()
            R.id.save -> done()
        }
        // Returns true for every item, including ids not matched above.
        return true
    }

    /**
     * Runs on the main dispatcher so views and navigation are used on the UI thread. GlobalScope
     * does not tie the job to the fragment's lifecycle.
     */
    fun done(): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            // This reads the title as typed in the field. With an empty title nothing is saved,
            // but the screen still closes.
            if (binding.editListItemTitle.text.toString().isNotEmpty()) {
                initItem()
                // The item is handed to the view model before save is called.
                listsItemViewModel.setListsName(swListItem)
                listsItemViewModel.save()
            }
            navController?.popBackStack()
        } catch (e: WizardException) {
            e.message?.let { showDialog(requireContext(), it) }
        }
    }

    /**
     * Copies only name and note; priority and reminder fields were already written by the
     * listeners.
     */
    private fun initItem() {
        swListItem.name = binding.editListItemTitle.text.toString()
        swListItem.note = binding.editListItemNote.text.toString()
    }
}
