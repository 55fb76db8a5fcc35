package com.dorsafen.goalswizard.ui.main.activities

import android.view.LayoutInflater
import android.view.View
import androidx.core.view.children
import androidx.core.view.isVisible
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding
import com.dorsafen.goalswizard.extensions.getH
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getM
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.positionName
import java.util.Date

class ActivityDetailsFragment : BaseFragment() {

    private var activeOccurrenceTimeIndex: Int? = null

    private fun activateFirstOccurrenceTimeSection() {
        binding.inTimeDetails.rbEveryTime.isChecked = true
        binding.inTimeDetails.rbSpecificTime.isChecked = false
        binding.inTimeDetails.repetitionDurationContainer.visibility = View.VISIBLE
        binding.inTimeDetails.repetitionSpecificContainer.visibility = View.GONE
        binding.inTimeDetails.repetitionPickerContainer.visibility = View.GONE
        binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.VISIBLE
    }

    private fun setupAdvancedTimeSection() {

        binding.inTimeDetails.rbSpecificTime.setOnClickListener {
            // State is reset only when switching from the other mode. Tapping the already active
            // option keeps the existing values.
            if (!binding.inTimeDetails.repetitionSpecificContainer.isVisible) {
                activityDetailsViewModel.timeLiveData.value = null
                activityDetailsViewModel.setDayPartWithDates(listOf())
            }
            activateSpecificTimeOccurrencesSection()
        }

        binding.inTimeDetails.rbEveryTime.setOnClickListener {
            // Switching to interval mode discards the specific times. It seeds the first
            // occurrence with the current time only if none is set.
            if (!binding.inTimeDetails.repetitionDurationContainer.isVisible) {
                activityDetailsViewModel.timesLiveData.value = arrayListOf()
                if (activityDetailsViewModel.timeLiveData.value == null) {
                    Date().let {
                        activityDetailsViewModel.timeLiveData.value = it
                        activityDetailsViewModel.setDayPartWithDates(listOf(it))
                    }
                }
            }
            activateFirstOccurrenceTimeSection()
        }

        initSpecificTimeOccurrencesSection()

        initFirstOccurrenceSection()
        initOccurrenceRepetitionDuration()
    }

    private fun initSpecificTimeOccurrencesSection() {

        // For "PerDay" the count comes from the recurring selector; otherwise it comes from the
        // frequency, treating null as no sections.
        val containerContentSize = if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
            recurringSelectorViewModel.repeatCount
        } else {
            activityDetailsViewModel.frequencyRepetitionCount.value ?: 0
        }

        // Sections are rebuilt only when the count changes; otherwise the existing views and their
        // listeners are kept as they are.
        if (binding.inTimeDetails.repetitionSpecificContainer.childCount != containerContentSize) {

            binding.inTimeDetails.repetitionSpecificContainer.removeAllViews()

            for (index in 0 until containerContentSize) {
                val sectionBinding =
                    SelectTimePickerContainerBinding.inflate(LayoutInflater.from(context))

                sectionBinding.root.let { section ->
                    section.tag = index
                    // Every child must carry its binding under this key. openOccurrenceSection
                    // casts it back without a null check.
                    section.setTag(R.string.binding_view_tag, sectionBinding)

                    // Null when the list has fewer entries than this index, which leaves the label
                    // empty.
                    val time = (activityDetailsViewModel.timesLiveData.value)?.getOrNull(section.tag as Int)

                    sectionBinding.stpTvTimeTitleLabel.text =
                        "${(index + 1).positionName()} ${getString(R.string.repetition)}"

                    sectionBinding.stpTvTimeLabel.text =
                        time?.toDisplayTimeString(requireContext())

                    // Only the first section starts with its picker expanded
                    sectionBinding.tpContainer.visibility = if (index == 0) View.VISIBLE else View.GONE

                    sectionBinding.topViewContainer.setOnClickListener {
                        openOccurrenceSection(sectionBinding)
                    }

                    sectionBinding.stpBtnUnsetTime.setOnClickListener {
                        val sectionIndex = section.tag as Int
                        val timesInUI =
                            activityDetailsViewModel.timesLiveData.value ?: return@setOnClickListener
                        val occurrence = timesInUI.getOrNull(sectionIndex)
                        if (occurrence != null) {
                            timesInUI.removeAt(sectionIndex)
                            timesInUI.sort()
                            // Set to the new size, one past the last index, after the removal.
                            activeOccurrenceTimeIndex = timesInUI.size
                            activityDetailsViewModel.timesLiveData.value = timesInUI
                            activityDetailsViewModel.setDayPartWithDates(timesInUI)
                        }
                    }

                    sectionBinding.stpSingleDayPickerActivityDetails
                        .addOnDateChangedListener { _, date ->

                            sectionBinding.stpTvTimeLabel.text = date.toDisplayTimeString(requireContext())

                            // A section's tag is its position, not the time it set. Times are
                            // stored sorted, so after a change the time a section picked can move
                            // to another index. For example, [9:00, 10:00] with section 1 set to
                            // 8:00 becomes [8:00, 9:00].
                            val sectionIndex = section.tag as Int

                            val selectedTime = date
                            val timesInUI =
                                activityDetailsViewModel.timesLiveData.value ?: return@addOnDateChangedListener
                            val occurrence = timesInUI.getOrNull(sectionIndex)

                            // When the list is shorter than this index, the time is appended
                            // rather than placed at the section's position. With an empty list,
                            // picking in section 2 stores the time at index 0.
                            if (occurrence == null) {
                                timesInUI.add(selectedTime)
                            } else {
                                timesInUI[sectionIndex] = selectedTime
                            }

                            if (timesInUI.size > 1) {
                                timesInUI.sortBy { it }
                            }

                            // indexOf returns the first equal entry, so with duplicate times this
                            // points at the earliest one.
                            activeOccurrenceTimeIndex = timesInUI.indexOf(selectedTime)
                            activityDetailsViewModel.timesLiveData.value = timesInUI

                            activityDetailsViewModel.setDayPartWithDates(timesInUI)
                        }

                    binding.inTimeDetails.repetitionSpecificContainer.addView(section)
                }
            }
        }
    }

    private fun openOccurrenceSection(section: SelectTimePickerContainerBinding) {
        section.tpContainer.visibility = View.VISIBLE

        with(binding.inTimeDetails.repetitionSpecificContainer) {
            children.forEach { view ->
                val sectionBinding =
                    (view.getTag(R.string.binding_view_tag) as SelectTimePickerContainerBinding)
                // The opened section stays expanded, and every other section collapses.
                if (view != section.root) {
                    sectionBinding.tpContainer.visibility = View.GONE
                }
            }
        }
    }

    private fun initFirstOccurrenceSection() {
        binding.inTimeDetails.firstOccurrenceTimeContainer.topViewContainer.setOnClickListener {
            // The first-occurrence picker and the repetition picker are shown one at a time.
            // Opening one hides the other.
            binding.inTimeDetails.repetitionPickerContainer.visibility = View.GONE
            binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.VISIBLE
        }

        binding.inTimeDetails.firstOccurrenceTimeContainer.stpBtnUnsetTime.setOnClickListener {
            activityDetailsViewModel.timeLiveData.value = null
            activityDetailsViewModel.setDayPartWithDates(listOf())
        }

        binding.inTimeDetails.firstOccurrenceTimeContainer.stpSingleDayPickerActivityDetails
            .addOnDateChangedListener { _, date ->
            activityDetailsViewModel.timeLiveData.value = getH(date).toTime(getM(date))
            activityDetailsViewModel.setDayPartWithDates(listOf(date))
        }

        // Observers are removed first so that repeated setup doesn't stack duplicate observers on
        // the same lifecycle owner.
        activityDetailsViewModel.firstOccurrenceLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.firstOccurrenceLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.firstOccurrenceTimeContainer.stpTvTimeLabel.text = it
        })

    }

    private fun initOccurrenceRepetitionDuration() {

        binding.inTimeDetails.repetitionEveryTopContainer.setOnClickListener {
            binding.inTimeDetails.repetitionPickerContainer.visibility = View.VISIBLE
            binding.inTimeDetails.firstOccurrenceTimeContainer.tpContainer.visibility = View.GONE
        }

        //region hours/minutes occurrence repetition duration

        with(binding.inTimeDetails.npEveryDurationHours) {
            // The hours range is 0..12 and the minutes range is 0..59, with no wrap. Each listener
            // pairs its new value with the other picker's current value.
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 12

            setOnValueChangedListener { _, _, hours ->
                activityDetailsViewModel.setRepeatInterval(
                    hours,
                    binding.inTimeDetails.npEveryDurationMinutes.value
                )
            }
        }

        activityDetailsViewModel.repeatIntervalHoursLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.repeatIntervalHoursLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.tvLabelEveryDurationHours.text = it
        })

        with(binding.inTimeDetails.npEveryDurationMinutes) {
            wrapSelectorWheel = false
            minValue = 0
            maxValue = 59

            setOnValueChangedListener { _, _, minutes ->
                activityDetailsViewModel.setRepeatInterval(
                    binding.inTimeDetails.npEveryDurationHours.value,
                    minutes
                )
            }
        }

        binding.inTimeDetails.btnUnsetEveryDuration.setOnClickListener {
            // Unsetting is expressed as a zero interval.
            activityDetailsViewModel.setRepeatInterval(0, 0)
        }
        activityDetailsViewModel.repeatIntervalLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.repeatIntervalLiveData.observe(viewLifecycleOwner, {
            val h = it.getHours()
            val m = it.getMinutes()
            // The pickers are written only when they differ from the observed interval, so a value
            // already shown is left untouched.
            if (binding.inTimeDetails.npEveryDurationHours.value != h) {
                binding.inTimeDetails.npEveryDurationHours.value = h
            }
            if (binding.inTimeDetails.npEveryDurationMinutes.value != m) {
                binding.inTimeDetails.npEveryDurationMinutes.value = m
            }
        })
        activityDetailsViewModel.repeatIntervalLabelLiveData.removeObservers(viewLifecycleOwner)
        activityDetailsViewModel.repeatIntervalLabelLiveData.observe(viewLifecycleOwner, {
            binding.inTimeDetails.tvEveryLabel.text = it
        })
    }

     private fun setDurationDaysVisibility() {
         with(binding) {
             // The duration-in-days picker and its label are shown only for non-recurring
             // activities.
             npDurationDays.visibility = if (!activityDetailsViewModel.isRecurring()) View.VISIBLE else View.GONE
             tvLabelDurationDays.visibility = if (activityDetailsViewModel.isRecurring()) View.GONE else View.VISIBLE
         }
     }
}
