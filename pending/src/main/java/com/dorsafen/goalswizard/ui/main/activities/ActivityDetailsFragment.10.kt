package com.dorsafen.goalswizard.ui.main.activities

import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityDetailsBinding
import com.dorsafen.goalswizard.dialogs.ImageDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.colors.ColorPickerAdapter
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.loadImage
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

// This file is part 10 of 13 of the ActivityDetailsFragment class. It sets up the
// add-image, linked-goal, priority, colour-picker and reminder sections of the screen.
// Members used here but declared in other parts:
//   private val binding: FragmentActivityDetailsBinding
//   private val activityDetailsViewModel: ActivityDetailsViewModel
//   private val linkedGoalViewModel: LinkedGoalViewModel
//   private val filesViewModel: FilesViewModel
//   private val reminderViewModel: ReminderViewModel
//   private val colorsViewModel: ColorsViewModel
//   private fun openDialog(appName: String, message: String)
class ActivityDetailsFragment : BaseFragment() {

    companion object

    private var _binding: FragmentActivityDetailsBinding? = null

    /**
     * One dialog instance is reused for every click in this fragment.
     */
    private val imageDialogFragment = ImageDialogFragment()

    private fun initAddImageSection() {
        binding.containerAddImage.setOnClickListener {
            val task = filesViewModel.taskLiveData.value
            task?.let {
                // Falls back to the authorized plan when there is no current account or it has no
                // plan.
                val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.getAuthorizedPlan()
                // Free plan users may only replace an existing image, not add a new one
                if (plan == Account.Plan.Free && it.imageFile == null) {
                    val appName = "${ApplicationUtil.string.appNamePro()}"
                    val type = ApplicationUtil.string.advancedOrPremium()
                    openDialog(appName, getString(R.string.add_image_payment_message, type))
                } else {
                    showImageDialog(it)
                }
            }
        }

        filesViewModel.dataSetLiveData.observe(viewLifecycleOwner) { task: Task? ->
            if (activityDetailsViewModel.imageBitmap != null) {
                binding.ivTask.isVisible = true
                binding.ivAddImagePlus.isGone = true
                binding.ivTask.setImageBitmap(activityDetailsViewModel.imageBitmap)
            } else if (task?.imageFile != null && _binding?.ivTask != null) {
                // The image and the plus icon are shown or hidden only after loading reports
                // success or failure, so a failed load leaves the add-image placeholder visible.
                loadImage(requireContext(), task.imageFile, task.image, null, binding.ivTask, { isLoaded ->
                    binding.ivTask.isVisible = isLoaded
                    binding.ivAddImagePlus.isGone = isLoaded
                })
            } else {
                binding.ivTask.isGone = true
                binding.ivAddImagePlus.isVisible = true
            }
        }
    }

    private fun showImageDialog(task: Task) {
        // A task without an image gets a new File tied to its objectId with type "activity", so
        // the dialog always receives a file to fill in.
        imageDialogFragment.fileLiveData.value = task.imageFile ?: File(objectId = task.objectId, objectType = "activity")
        imageDialogFragment.show(requireActivity().supportFragmentManager, "ImageDialogFragment")
    }

    private fun initLinkedGoalSection() {
        // Hides the link control for an activity that is not yet saved (objectId 0) but already
        // has a goalId. If the task value is null, neither comparison holds and the control stays
        // visible.
        if (activityDetailsViewModel.taskLiveData.value?.objectId == 0L && activityDetailsViewModel.taskLiveData.value?.goalId != 0L) binding.containerLinkToGoal.isVisible = false
        binding.containerLinkToGoal.setOnClickListener {
            // 0L means no goal is currently linked.
            linkedGoalViewModel.selectedGoalId = activityDetailsViewModel.linkedGoalLiveData.value?.objectId ?: 0L
            navigateToFragment(R.id.activityDetailsFragment, R.id.action_activityDetailsFragment_to_linkedGoalFragment)
        }
        activityDetailsViewModel.linkedGoalLiveData
            .observe(viewLifecycleOwner) { goal: Goal? ->
                if (goal != null) {
                    binding.tvLinkedGoalName.text = goal.name
                    binding.ivLinkToGoal.isVisible = false
                    binding.tvLinkedGoalName.isVisible = true
                    binding.containerLinkToGoal.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                } else {
                    binding.ivLinkToGoal.isVisible = true
                    binding.tvLinkedGoalName.isVisible = false
                    binding.containerLinkToGoal.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                }
            }

        // The goal picked on the linked-goal screen is written back here, and the observer above
        // then redraws this section.
        linkedGoalViewModel.onDoneListener = { selectedGoal: Goal? ->
            activityDetailsViewModel.linkedGoalLiveData.value = selectedGoal
        }
    }

    private fun initHighPrioritySection() {
        binding.priorityContainer.setRoot(binding.contentRoot)
        binding.priorityContainer.setOnHeaderClickListener {
            binding.priorityContainer.collapseWithTransition(animate = true)
        }
        activityDetailsViewModel.taskPriorityLiveData.observe(viewLifecycleOwner) { task_priority: PriorityType? ->
            val rbId = when(task_priority) {
                PriorityType.High -> {
                    binding.priorityContainer.setHeaderLabel2Text("high")
                    R.id.rb_high
                }
                PriorityType.Highest -> {
                    binding.priorityContainer.setHeaderLabel2Text("highest")
                    R.id.rb_highest
                }
                else -> {
                    binding.priorityContainer.setHeaderLabel2Text("normal")
                    R.id.rb_normal
                }
            }
            // Checks the button only when it differs, so the value posted by a click does not
            // re-check the button the user just pressed.
            if (binding.rgPriority.checkedRadioButtonId != rbId) {
                binding.rgPriority.check(rbId)
            }
        }
        val onPrioritySelectListener = View.OnClickListener { view ->
            when(view.id) {
                R.id.rb_normal -> {
                    binding.priorityContainer.setHeaderLabel2Text("normal")
                    // postValue delivers later on the main thread, so the header label is set here
                    // at once and set again by the observer.
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.Normal)
                }
                R.id.rb_high -> {
                    binding.priorityContainer.setHeaderLabel2Text("high")
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.High)
                }
                R.id.rb_highest -> {
                    binding.priorityContainer.setHeaderLabel2Text("highest")
                    activityDetailsViewModel.taskPriorityLiveData.postValue(PriorityType.Highest)
                }
            }
        }
        binding.rbNormal.setOnClickListener(onPrioritySelectListener)
        binding.rbHigh.setOnClickListener(onPrioritySelectListener)
        binding.rbHighest.setOnClickListener(onPrioritySelectListener)
    }

    private fun initColorPickerSection() {
        binding.colorContainer.setRoot(binding.contentRoot)
        binding.colorContainer.setOnHeaderClickListener {
            binding.colorContainer.collapseWithTransition(animate = true)
        }
        val task = activityDetailsViewModel.taskLiveData.value
        // The task's colour may be null; the view model decides what is selected in that case.
        colorsViewModel.selectColor(task?.color)
        binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())
        val colorPickerAdapter = ColorPickerAdapter(colorsViewModel.originalColors)
        binding.colorPickerContainer.rvColors.adapter = colorPickerAdapter
        colorPickerAdapter.setOnClickListener { color ->
            colorsViewModel.colorLiveData.value = color
            binding.colorContainer.setHeaderCircleView(colorsViewModel.selectedColor())
        }
        colorsViewModel.colorLiveData.observe(viewLifecycleOwner) { color: Int? ->
            colorPickerAdapter.setSelectedPosition(color)
        }
    }

    private fun initReminderSection() {
        binding.swReminder.setOnClickListener {
            // isChecked is read after the click has toggled the switch, so it is the new state.
            reminderViewModel.setAlarmEnabled(binding.swReminder.isChecked)
        }
        reminderViewModel.isAlarmEnabledLiveData.observe(viewLifecycleOwner) { isEnabled: Boolean ->
            updateEnabledState(isEnabled)
        }

        binding.headerContainerAlarm.setOnClickListener {
            // Toggles the alarm details between shown and hidden.
            binding.alarmContainer.isGone = binding.alarmContainer.isVisible
        }

        reminderViewModel.alarmLabelLiveData.observe(viewLifecycleOwner) { label: CharSequence? ->
            binding.tvAlarmTime.text = label
        }

        binding.alertContainerSetSound.setOnClickListener { view: View? ->
            onSelectAlarmSoundClicked(view)
        }

        val npAlarmHours = binding.npAlarmHours
        // Range 0–23 with no wrap, so scrolling past 23 does not roll over to 0.
        npAlarmHours.wrapSelectorWheel = false
        npAlarmHours.minValue = 0
        npAlarmHours.maxValue = 23
        // NumberPicker reports only user changes here; the observer below sets value without
        // calling this listener, so the two do not loop.
        binding.npAlarmHours.setOnValueChangedListener { _, _, newValue ->
            reminderViewModel.setAlarmHours(newValue)
        }

        reminderViewModel.alarmHoursLiveData.observe(viewLifecycleOwner) { hours: Int? ->
            binding.npAlarmHours.value = hours ?: 0
        }

        reminderViewModel.alarmHoursLabelLiveData.observe(viewLifecycleOwner) { label: String? ->
            binding.tvHoursLabel.text = label
        }

        val npAlarmMinutes = binding.npAlarmMinutes
        // Range 0–59 with no wrap, so scrolling past 59 does not roll over to 0.
        npAlarmMinutes.wrapSelectorWheel = false
        npAlarmMinutes.minValue = 0
        npAlarmMinutes.maxValue = 59
        binding.npAlarmMinutes.setOnValueChangedListener { _, _, newValue ->
            reminderViewModel.setAlarmMinutes(newValue)
        }
        reminderViewModel.alarmMinutesLiveData.observe(viewLifecycleOwner) { minutes: Int? ->
            binding.npAlarmMinutes.value = minutes ?: 0
        }
    }
}
