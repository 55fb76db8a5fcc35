package com.dorsafen.goalswizard.ui.main.activities.reschedule

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentRescheduleBinding
import com.dorsafen.goalswizard.extensions.collapse
import com.dorsafen.goalswizard.extensions.getH
import com.dorsafen.goalswizard.extensions.getM
import com.dorsafen.goalswizard.extensions.isExpanded
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.set
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.main.activities.ReminderViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoSelectorViewModel
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.is24HourFormat
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class RescheduleFragment : BaseFragment(false) {

    private var _binding: FragmentRescheduleBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * because of the non-null assertion.
     */
    private val binding get() = _binding!!
    /**
     * Scoped to the activity, so its values outlive this fragment's view and are shared with other
     * fragments of the same activity.
     */
    private val rescheduleViewModel: RescheduleViewModel by activityViewModels()
    private val toDoSelectorViewModel: ToDoSelectorViewModel by viewModels()
    private val reminderViewModel: ReminderViewModel by viewModels()

    override val screenEventName: String get() = "Reschedule_Activity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Observed with the fragment itself as owner, not viewLifecycleOwner, so these forwards
        // keep running while the view is destroyed and recreated; null values are skipped so the
        // reminder model keeps its last task.
        rescheduleViewModel.taskLiveData.observe(this) {
            if (it != null) {
                reminderViewModel.setTask(it)
            }
        }
        rescheduleViewModel.occurrenceLiveData.observe(this) {
            if (it != null) {
                reminderViewModel.setTaskOccurrence(it)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(R.string.reschedule_activity)
        _binding = FragmentRescheduleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initName()
        initNote()
        initToDoSection()
        initTimeSection()
        initReminderSection()

        // postValue delivers on a later main-thread pass, so the selector model receives the date
        // asynchronously rather than during this observer call.
        rescheduleViewModel.dateLiveData.observe(viewLifecycleOwner) {
            toDoSelectorViewModel.dateLiveData.postValue(it)
        }
    }

    private fun initName() {
        binding.etName.hint = rescheduleViewModel.nameHint
        rescheduleViewModel.nameLiveData.observe(viewLifecycleOwner) {
            // Skipping identical text avoids calling setText, which would reset the cursor and
            // fire afterTextChanged, writing the same value straight back.
            if (binding.etName.text.toString() != it) {
                binding.etName.setText(it)
            }
        }
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                rescheduleViewModel.nameLiveData.value = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun initNote() {
        // The visibility is read once when the view is created; later changes to isRecurring do
        // not show or hide the field.
        binding.etNote.visibility =
            if (rescheduleViewModel.isRecurring) View.VISIBLE else View.GONE
        rescheduleViewModel.noteLiveData.observe(viewLifecycleOwner) {
            if (binding.etNote.text.toString() != it) {
                binding.etNote.setText(it)
            }
        }
        binding.etNote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                rescheduleViewModel.noteLiveData.value = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    private fun initToDoSection() {
        binding.containerRepetition.root = binding.rootContainer
        binding.containerRepetition.setOnHeaderClickListener {
            binding.containerRepetition.collapseWithTransition(true)
        }

        binding.inOneTime.calendarView.firstDayOfWeek = PrefManager.firstDayOfTheWeek
        toDoSelectorViewModel.dateLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerRepetition.setHeaderLabel2Text(it)
        }
        toDoSelectorViewModel.dateLiveData.observe(viewLifecycleOwner) { date ->
            if (date != null) {
                // The calendar's own value is stripped of its time of day before comparing, so a
                // date on the same day is not written back; this stops setOnDateChangeListener
                // below from re-triggering a loop.
                if (date.time != removeTime(Date(binding.inOneTime.calendarView.date))?.time) {
                    binding.inOneTime.calendarView.date = date.time
                }
                // Today is checked before tomorrow, and any other date, past or future, selects
                // the someday button.
                val id = when {
                    toDoSelectorViewModel.isToday() -> R.id.rb_today
                    toDoSelectorViewModel.isTomorrow() -> R.id.rb_tomorrow
                    else -> R.id.rb_someday
                }
                if (binding.inOneTime.rgDays.checkedRadioButtonId != id) {
                    binding.inOneTime.rgDays.check(id)
                }
            }
        }

        // Each quick-day button updates both view models, so the selector's label and the
        // reschedule model's stored date stay in step.
        val onQuickDayClickListener = View.OnClickListener {
            when (it.id) {
                R.id.rb_today -> {
                    toDoSelectorViewModel.setToday()
                    rescheduleViewModel.setToday()
                }
                R.id.rb_tomorrow -> {
                    toDoSelectorViewModel.setTomorrow()
                    rescheduleViewModel.setTomorrow()
                }
                R.id.rb_someday -> {
                    toDoSelectorViewModel.setSomeday()
                    rescheduleViewModel.setSomeday()
                }
            }
        }
        binding.inOneTime.rbToday.setOnClickListener(onQuickDayClickListener)
        binding.inOneTime.rbTomorrow.setOnClickListener(onQuickDayClickListener)
        binding.inOneTime.rbSomeday.setOnClickListener(onQuickDayClickListener)
        // The month is passed on as the calendar reports it, zero-based, to both setDate calls.
        binding.inOneTime.calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            toDoSelectorViewModel.setDate(year, month, dayOfMonth)
            rescheduleViewModel.setDate(year, month, dayOfMonth)
        }
    }

    private fun initTimeSection() {
        binding.containerTime.root = binding.rootContainer
        binding.containerTime.setOnHeaderClickListener {
            binding.containerTime.collapseWithTransition(true)
            // The expanded state is read after the toggle call. Opening the section with no time
            // set seeds the current moment, and the picker then shows it through the observer
            // below.
            if (binding.containerTime.isExpanded && rescheduleViewModel.timeLiveData.value == null) {
                rescheduleViewModel.timeLiveData.value = Date()
            }
        }

        // On API levels below 26 the picker keeps its default hour format instead of following the
        // context setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            binding.tpTime.setIs24HourView(requireContext().is24HourFormat())
        }
        // The same time is written to both view models so the reminder model can derive its label
        // from the task time.
        binding.tpTime.setOnTimeChangedListener { _, hour, minute ->
            rescheduleViewModel.timeLiveData.value = toTime(hour, minute)
            reminderViewModel.timeLiveData.value = toTime(hour, minute)
        }
        // Clears the time in both models; the picker keeps showing its last value because the
        // observer ignores null.
        binding.btnUnsetTime.setOnClickListener {
            rescheduleViewModel.timeLiveData.value = null
            reminderViewModel.timeLiveData.value = null
        }

        rescheduleViewModel.allDayLiveData.observe(viewLifecycleOwner) {
            // An all-day task hides the whole time section.
            binding.containerTime.isGone = it
        }
        rescheduleViewModel.timeLiveData.observe(viewLifecycleOwner) { date ->
            if (date != null) {
                binding.tpTime.set(date.getH(), date.getM())
            }
        }
        rescheduleViewModel.timeLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerTime.setHeaderLabel2Text(it)
        }
    }

    private fun initReminderSection() {
        // The switch has already flipped by the time the click arrives, so isChecked is the
        // requested state.
        binding.swReminder.setOnClickListener {
            try {
                reminderViewModel.setAlarmEnabled(binding.swReminder.isChecked)
            } catch (e: WizardException) {
                // If enabling fails, the switch is forced back off and the exception message, when
                // present, is shown in a dialog.
                binding.swReminder.isChecked = false
                e.message?.let { message ->
                    showDialog(requireContext(), message)
                }
            }
        }
        reminderViewModel.isAlarmEnabledLiveData.observe(viewLifecycleOwner) {
            // A null state counts as disabled.
            val enabled = it ?: false
            if (binding.swReminder.isChecked != enabled) {
                binding.swReminder.isChecked = enabled
            }
            // collapse is called only when enabled and expanded differ: enabled while closed opens
            // it (enabled=true, expanded=false), and disabled while open closes it (enabled=false,
            // expanded=true). When they already match, nothing happens.
            if (binding.containerReminder.isExpanded.not() || enabled) {
                if (enabled && binding.containerReminder.isExpanded.not()) {
                    binding.rootContainer.collapse(R.id.container_reminder)
                }
            } else {
                binding.rootContainer.collapse(R.id.container_reminder)
            }
        }
        binding.headerContainerAlarm.setOnClickListener {
            binding.containerReminder.collapse(R.id.content_container_reminder)
        }

        reminderViewModel.alarmLabelLiveData.observe(viewLifecycleOwner) {
            binding.tvAlarm.text = it
        }

        // Without wrapping, scrolling stops at 0 and 23 instead of jumping from 23 back to 0.
        binding.npAlarmHours.wrapSelectorWheel = false
        binding.npAlarmHours.minValue = 0
        binding.npAlarmHours.maxValue = 23
        // The posted value comes back through the observer below, whose equality check stops it
        // from resetting the picker.
        binding.npAlarmHours.setOnValueChangedListener { _, _, newVal ->
            reminderViewModel.alarmHoursLiveData.postValue(newVal)
        }
        reminderViewModel.alarmHoursLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                if (binding.npAlarmHours.value != it) {
                    binding.npAlarmHours.value = it
                }
            }
        }
        reminderViewModel.alarmHoursLabelLiveData.observe(viewLifecycleOwner) {
            binding.tvLabelAlarmHours.text = it
        }

        // Minutes are limited to 0 through 59, with no wrap, like the hours picker.
        binding.npAlarmMinutes.wrapSelectorWheel = false
        binding.npAlarmMinutes.minValue = 0
        binding.npAlarmMinutes.maxValue = 59
        binding.npAlarmMinutes.setOnValueChangedListener { _, _, newVal ->
            reminderViewModel.alarmMinutesLiveData.postValue(newVal)
        }
        reminderViewModel.alarmMinutesLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                if (binding.npAlarmMinutes.value != it) {
                    binding.npAlarmMinutes.value = it
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.cancel_done, menu)
    }

    /**
     * Every item navigates up, but only done saves first, so cancel discards edits. The event is
     * always reported as handled, and navigation is skipped when navController is null.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.done) {
            rescheduleViewModel.save()
        }
        navController?.navigateUp()
        return true
    }
}
