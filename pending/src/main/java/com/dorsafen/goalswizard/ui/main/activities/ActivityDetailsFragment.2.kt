package com.dorsafen.goalswizard.ui.main.activities

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.core.os.bundleOf
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.keyboardbulletnumber.KeyboardBulletNumber
import com.dorsafen.goalswizard.ui.showKeyboard
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import org.json.JSONObject

class ActivityDetailsFragment : BaseFragment() {

    private var habitsCount = 0
    private var recurringCount = 0
    private var todoCount = 0

    private fun endAnalytics() {
        val name = activityDetailsViewModel.taskLiveData.value?.name ?: ""
        val subTasks = activityDetailsViewModel.taskLiveData.value?.subTasksList?.size ?: 0
        val subRoutines = activityDetailsViewModel.taskLiveData.value?.subRoutines?.size ?: 0
        val hasImage = activityDetailsViewModel.taskLiveData.value?.hasImage
        val hasReminder = activityDetailsViewModel.taskLiveData.value?.reminderEnabled

        // Daily routine is checked before recurring, and recurring splits into habit and routine
        // by the "Habit" type. With no task loaded, name falls back to "" and counts to 0.
        if (activityDetailsViewModel.isDailyRoutine()) {
            val propertiesJSON = JSONObject().apply {
                put("name", name)
                put("subroutines", subRoutines)
                // A null flag passed to JSONObject.put removes the key, so the event may lack
                // has_image or has_reminder.
                put("has_image", hasImage)
                put("has_reminder", hasReminder)
            }
            AnalyticsUtils.sendEventWithProps(
                AnalyticsUtils.AnalyticsEvents.ScheduleRitualDone,
                propertiesJSON
            )
        } else if (activityDetailsViewModel.isRecurring()) {
            if (activityDetailsViewModel.taskLiveData.value?.type == "Habit") {
                val propertiesJSON = JSONObject().apply {
                    put("name", name)
                    put("subtasks", subTasks)
                    put("has_image", hasImage)
                    put("has_reminder", hasReminder)
                }
                AnalyticsUtils.sendEventWithProps(
                    AnalyticsUtils.AnalyticsEvents.ScheduleHabitDone,
                    propertiesJSON
                )
            } else {
                val propertiesJSON = JSONObject().apply {
                    put("name", name)
                    put("subtasks", subTasks)
                    put("has_image", hasImage)
                    put("has_reminder", hasReminder)
                }
                AnalyticsUtils.sendEventWithProps(
                    AnalyticsUtils.AnalyticsEvents.ScheduleRoutineDone,
                    propertiesJSON
                )
            }
        } else {
            val propertiesJSON = JSONObject().apply {
                put("name", name)
                put("subtasks", subTasks)
                put("has_image", hasImage)
                put("has_reminder", hasReminder)
            }
            AnalyticsUtils.sendEventWithProps(
                AnalyticsUtils.AnalyticsEvents.SetActivityDone,
                propertiesJSON
            )
        }
    }

    private fun initModelCountObservers() {
        // Clears earlier observers first so repeated calls do not stack duplicates on the same
        // owner.
        activitiesViewModel.todoDataSetLiveData.removeObservers(viewLifecycleOwner)
        activitiesViewModel.todoDataSetLiveData.observe(viewLifecycleOwner) {
            habitsCount = activitiesViewModel.habitsCount()
            recurringCount = activitiesViewModel.recurringCount()
            todoCount = activitiesViewModel.todoCount()
        }
    }

    private fun initName() {
        binding.etName.hint = activityDetailsViewModel.nameHint
        // Set before the watcher is attached, so loading the stored name does not echo back into
        // the view model.
        binding.etName.setText(activityDetailsViewModel.name)
        binding.etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                activityDetailsViewModel.name = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    private fun initNote() {
        binding.etNote.setText(activityDetailsViewModel.note)
        binding.etNote.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                activityDetailsViewModel.note = s?.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.etNote.setOnFocusChangeListener { _, hasFocus ->
            KeyboardBulletNumber.initBulletNumber(binding.etNote, hasFocus)
        }
    }

    private fun initSubTasks() {
        binding.tvLabelSubTasks.text = activityDetailsViewModel.subtaskHint

        // Read once here. The click listener uses this captured value even if the task kind
        // changes later.
        val dailyRoutine = activityDetailsViewModel.isDailyRoutine()

        binding.containerSubTasks.setOnClickListener {
            if (dailyRoutine) {
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_subRoutineDetailFragment
                )
            } else {
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_subTaskDetailFragment
                )
            }
        }
        if (dailyRoutine) {
            // Taken once from the current LiveData value and not observed, so the count label
            // changes only when this method runs again.
            val subRoutines = activityDetailsViewModel.subRoutinesLiveData.value
            if (!subRoutines.isNullOrEmpty()) {
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                binding.ivSubTasks.setImageResource(R.drawable.ic_arrow_right)

                binding.tvSubTasksName.visibility = View.VISIBLE
                binding.tvSubTasksName.text = getString(
                    R.string.size_sub_routines,
                    subRoutines.size.toString()
                )

            } else {
                binding.ivSubTasks.setImageResource(R.drawable.ic_plus_small)
                binding.tvSubTasksName.visibility = View.GONE
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
            }
        } else {
            val subTasks = activityDetailsViewModel.subTaskLiveData.value
            if (!subTasks.isNullOrEmpty()) {
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                binding.ivSubTasks.setImageResource(R.drawable.ic_arrow_right)

                binding.tvSubTasksName.visibility = View.VISIBLE
                binding.tvSubTasksName.text =
                    getString(R.string.size_sub_task, subTasks.size.toString())

            } else {
                binding.ivSubTasks.setImageResource(R.drawable.ic_plus_small)
                binding.tvSubTasksName.visibility = View.GONE
                binding.containerSubTasks.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
            }
        }
    }

    private fun initTarget() {
        updateTargetName(false)
        // Zero is shown as an empty field rather than "0.0". A non-zero value keeps Double
        // formatting, so 5 appears as "5.0".
        val target = activityDetailsViewModel.numericalTarget ?: 0.0
        val targetString =
            if (target == 0.0) {
                ""
            } else {
                target.toString()
            }
        binding.etTarget.setText(targetString)

        setTargetVisibility()

        // The target row depends on the recurring flag, so it is re-evaluated whenever that flag
        // changes.
        activityDetailsViewModel.setRecurring.observe(viewLifecycleOwner) {
            setDurationDaysVisibility()
            setTargetVisibility()
        }

        activityDetailsViewModel.setUnit.observe(viewLifecycleOwner) {
            updateTargetName(true)
        }

        binding.containerTarget.setOnClickListener {
            val isEditeableContainerVisible = binding.targetEditTextContainer.visibility == VISIBLE
            // Tapping the row toggles the inline editor. On close, the focused background is
            // dropped only when neither a target nor a unit is set.
            if (isEditeableContainerVisible) {
                updateTargetName(false)
                if (getTargetString(false).isEmpty()) {
                    binding.containerTarget.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                }
            } else {
                binding.ivTarget.visibility = View.GONE
                binding.tvTargetName.visibility = VISIBLE
                binding.targetEditTextContainer.visibility = VISIBLE
                showKeyboard(requireContext(), binding.etTarget)
                binding.containerTarget.setBackgroundResource(R.drawable.edit_text_x_background_focused)
            }
        }

        binding.btnTargetSetUnit.setOnClickListener {
            // Seeds the unit picker with the task's current unit before navigating. The argument
            // tells the picker where it was opened from.
            unitsViewModel.selectedUnitLiveData.value =
                activityDetailsViewModel.taskLiveData.value?.unitObject
            navigateToFragment(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_unitsFragment,
                bundleOf("selectedUnitName" to "fromActivity")
            )
        }

        binding.etTarget.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Leaving the field refreshes the label with the open-editor wording, which can
                // show the done string for an empty target.
                binding.tvTargetName.text = getTargetString()
            }
        }

        // Added after the initial setText above, so filling the field from the view model does not
        // write back into it.
        binding.etTarget.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                try {
                    // Empty text and a lone "." become 0.0 so a half-typed decimal is not
                    // rejected. Other unparsable text such as "-" throws and clears the field, and
                    // that clear comes back here as empty, storing 0.0.
                    val targetDouble =
                        if (s.toString().isEmpty() || s.toString() == ".") 0.0 else s.toString()
                            .toDouble()
                    activityDetailsViewModel.numericalTarget = targetDouble
                } catch (e: Exception) {
                    binding.etTarget.setText("")
                    e.printStackTrace()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * The label text always uses the open-editor wording, but the icon and label visibility follow
     * visibleContainer. With nothing set and the editor open, the plus icon hides and the done
     * string shows.
     */
    private fun updateTargetName(visibleContainer: Boolean) {
        binding.tvTargetName.text = getTargetString()

        binding.ivTarget.visibility = if (getTargetString(visibleContainer).isEmpty()) {
            VISIBLE
        } else {
            View.GONE
        }

        binding.tvTargetName.visibility =
            if (getTargetString(visibleContainer).isEmpty()) GONE else VISIBLE

        binding.targetEditTextContainer.visibility = if (visibleContainer) VISIBLE else GONE

        val unitName = activityDetailsViewModel.unitName
        if (unitName.isEmpty()) {
            binding.btnTargetSetUnit.text = getString(R.string.set_unit)
        } else {
            binding.btnTargetSetUnit.text = unitName
        }
    }

    private fun setTargetVisibility() {
        // The row shows only in those two app variants, and only for a recurring activity that is
        // not a daily routine.
        binding.containerTarget.visibility =
            if ((ApplicationUtil.isSuccessWizard() || ApplicationUtil.isGoalsWizard()) && !activityDetailsViewModel.isDailyRoutine()) {
                if (activityDetailsViewModel.isRecurring()) {
                    VISIBLE
                } else {
                    GONE
                }
            } else {
                GONE
            }
    }

    // Targets above 10 are shown without the fractional part.
    private fun getTargetString(visibleContainer: Boolean = true): String {
        // Zero target with no unit is "nothing set": the open editor shows the done string, the
        // closed row shows nothing. Otherwise 12.7 with unit "km" gives "12 km" (truncated, not
        // rounded), 7.5 gives "7.5 km", and zero with a unit gives "0.0 km".
        val target = activityDetailsViewModel.numericalTarget ?: 0.0
        val unitName = activityDetailsViewModel.unitName
        return if (target == 0.0 && unitName.isEmpty()) {
            if (visibleContainer) requireContext().getString(R.string.done) else ""
        } else {
            "${if (target > 10) target.toInt().toString() else target} $unitName"
        }
    }
}
