package com.dorsafen.goalswizard.ui.main.activities

import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.SelectTimePickerContainerBinding
import com.dorsafen.goalswizard.extensions.getH
import com.dorsafen.goalswizard.extensions.getM
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTime
import com.dorsafen.goalswizard.ui.BaseFragment
import java.util.Date

class ActivityDetailsFragment : BaseFragment() {
    private var activeOccurrenceTimeIndex: Int? = null

    companion object

    private fun initFrequencySection() {
        binding.containerFrequency.setRoot(binding.contentRoot)
        binding.containerFrequency.setOnHeaderClickListener {
            closeAllSection(binding.containerFrequency)
            binding.containerFrequency.collapseWithTransition(true)
        }


        activityDetailsViewModel.frequencyLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerFrequency.setHeaderLabel2Text(it)
        }

        // One to ten repetitions, with no wrap from 10 back to 1.
        with(binding.npFrequencyHours) {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 10
        }
        //In order to read the scroll value, we use the callback providing the old and new value
        binding.npFrequencyHours.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.frequencyRepetitionCount.postValue(newVal)
        }

        activityDetailsViewModel.frequencyRepetitionCount.observe(viewLifecycleOwner) {
            // Skips the write when the picker already shows the value, so its own change is not
            // pushed back to it.
            if (binding.npFrequencyHours.value!= it) {
                binding.npFrequencyHours.value = it
            }
        }

        activityDetailsViewModel.frequencyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.tvLabelFrequencyHours.text = it
        }
    }

    private fun initTimeSection() {
        binding.containerTime.setRoot(binding.contentRoot)

        if (activityDetailsViewModel.isDailyRoutine()) {
            binding.containerTime.setHeaderLabel1Text(
                getString(R.string.start_time))
        }

        binding.containerTime.setOnHeaderClickListener {
            closeAllSection(binding.containerTime)
            binding.containerTime.collapseWithTransition(true)

            // This flavor has no "Set Time" button, so expanding an empty section seeds the
            // current time.
            if (ApplicationUtil.flavor == "GoalsWizard") {
                if (binding.containerTime.isExpanded && activityDetailsViewModel.timeLiveData.value == null) {
                    val value = Date()
                    activityDetailsViewModel.timeLiveData.value = value
                    activityDetailsViewModel.setDayPartWithDates(listOf(value))
                }
            }

            if (binding.containerTime.isExpanded) {
                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            }
        }

        if (ApplicationUtil.flavor == "GoalsWizard") {
            binding.inTimeDetails.dayPartsContainer.visibility = View.GONE
        } else {
            //Using "rbSetTime" means that we are clicking the "Set Time" radio button
            initDayPartSection()
            binding.inTimeDetails.rbSetTime.setOnClickListener {
                binding.inTimeDetails.rbSetTime.visibility = View.GONE

                if (activityDetailsViewModel.timeLiveData.value == null) {
                    val value = Date()
                    val list = listOf(value)
                    activityDetailsViewModel.timeLiveData.value = value
                    activityDetailsViewModel.setDayPartWithDates(list)
                }

                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            }
        }

        binding.inTimeDetails.singleDayPickerActivityDetails.addOnDateChangedListener { _, date ->
            activityDetailsViewModel.timeLiveData.value =
                toTime(date.getH(), date.getM())
            val list = listOf(date)
            activityDetailsViewModel.setDayPartWithDates(list)
        }



        binding.inTimeDetails.btnUnsetTime.setOnClickListener {
            // With no time set this only refreshes the section. Otherwise it clears the time and
            // the day parts.
            if (activityDetailsViewModel.timeLiveData.value == null) {
                checkTimeSectionVisibility()
                initSpecificTimeOccurrencesSection()
            } else {
                activityDetailsViewModel.timeLiveData.value = null
                activityDetailsViewModel.setDayPartWithDates(listOf())
            }
        }

        activityDetailsViewModel.timeLiveData.observe(viewLifecycleOwner) {
            // The reminder screen mirrors this time.
            reminderViewModel.timeLiveData.value = it
            it?.let { value ->
                binding.inTimeDetails.singleDayPickerActivityDetails.defaultDate = value
                binding.inTimeDetails.firstOccurrenceTimeContainer.stpSingleDayPickerActivityDetails.defaultDate = value
                updateDayParts()
            }
        }

        activityDetailsViewModel.timesLiveData.observe(viewLifecycleOwner) { times ->
            reminderViewModel.timesLiveData.value = times
            val container = binding.inTimeDetails.repetitionSpecificContainer as ViewGroup
            for (childIndex in 0 until container.childCount) {
                val childView = container.getChildAt(childIndex)
                // Each child must carry its occurrence index as an Int tag and its binding under
                // R.string.binding_view_tag, or these casts throw. An index past the end of times
                // gives an empty label and a picker set to now.
                val occurrenceIndex = childView.tag as Int
                val time = times.getOrNull(occurrenceIndex)
                val stpBinding =
                    childView.getTag(R.string.binding_view_tag) as SelectTimePickerContainerBinding

                stpBinding.stpTvTimeLabel.text = time?.toDisplayTimeString(requireContext()) ?: ""
                stpBinding.stpSingleDayPickerActivityDetails.defaultDate = time ?: Date()

                val viewIndex = childView.tag as Int
                // Reopens the occurrence that was being edited, so refreshing the list does not
                // collapse it.
                val borrowedIndex = activeOccurrenceTimeIndex
                if (borrowedIndex != null && viewIndex == borrowedIndex) {
                    openOccurrenceSection(stpBinding)
                }
                updateDayParts()
            }
        }

        activityDetailsViewModel.timeLabelLiveData.observe(viewLifecycleOwner) {
            binding.containerTime.setHeaderLabel2Text(it)
        }

        setupAdvancedTimeSection()
    }

    private fun initDayPartSection() {
        binding.inTimeDetails.rbPartMorning.setOnClickListener(onDayPartClick)
        binding.inTimeDetails.rbPartAfternoon.setOnClickListener(onDayPartClick)
        binding.inTimeDetails.rbPartEvening.setOnClickListener(onDayPartClick)
        activityDetailsViewModel.dayPartsLiveData.observe(viewLifecycleOwner) {
            updateDayParts()
        }
    }

    private fun updateDayParts() {
        // This flavor hides the day parts, so there is nothing to sync.
        if (ApplicationUtil.flavor == "GoalsWizard") return
        // All three are unchecked first so that parts removed from the list are also shown as
        // unchecked.
        binding.inTimeDetails.rbPartMorning.isChecked = false
        binding.inTimeDetails.rbPartAfternoon.isChecked = false
        binding.inTimeDetails.rbPartEvening.isChecked = false
        activityDetailsViewModel.dayPartsLiveData.value?.let {
            for (dayPart in it) {
                when {
                    dayPart.contains("Morning") -> binding.inTimeDetails.rbPartMorning.isChecked = true
                    dayPart.contains("Afternoon") -> binding.inTimeDetails.rbPartAfternoon.isChecked = true
                    dayPart.contains("Evening") -> binding.inTimeDetails.rbPartEvening.isChecked = true
                }
            }
        }
    }

    private val onDayPartClick = View.OnClickListener {
        //we use the live data that the observer with use to clear the selected date and time
        activityDetailsViewModel.timeLiveData.value = null
        activityDetailsViewModel.timesLiveData.value = arrayListOf()
        activityDetailsViewModel.repeatIntervalLiveData.value = 0
        checkTimeSectionVisibility()

        // A non-null list is the one the LiveData holds, so it is edited in place; reassigning it
        // below is what notifies observers.
        val tmpList = if (activityDetailsViewModel.dayPartsLiveData.value == null)
            arrayListOf() else
            activityDetailsViewModel.dayPartsLiveData.value!!

        val dayPart = (it as RadioButton)
        // The radio button tag must be a numeric string, or parseInt throws; numbers other than 1
        // to 3 map to an empty name.
        val dayPartNameString = dayPartNameWithTag(Integer.parseInt(dayPart.tag as String))
        // Clicking a day part that is already in the list toggles it off.
        if (tmpList.contains(dayPartNameString)) {
            tmpList.remove(dayPartNameString)
        } else {
            if (activityDetailsViewModel.isRecurring()) {
                val repeatCount = if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
                    recurringSelectorViewModel.repeatCount
                } else {
                    activityDetailsViewModel.frequencyRepetitionCount.value ?: 1
                }
                // When recurring, the list never grows past repeatCount: the newest entry gives
                // way to the new pick. With repeatCount 2 and [Morning, Afternoon], picking
                // Evening gives [Morning, Evening].
                if (dayPart.isChecked && repeatCount <= tmpList.size) {
                    tmpList.removeAt(tmpList.size - 1)
                }

            } else {
                // When not recurring, only one day part can be selected at a time.
                tmpList.clear()
            }
            tmpList.add(dayPartNameString)
        }
        activityDetailsViewModel.dayPartsLiveData.value = tmpList

    }

    private fun dayPartNameWithTag(tag: Int): String {
        return when (tag) {
            1 -> {
                "Morning"
            }
            2 -> {

                "Afternoon"
            }
            3 -> {
                "Evening"
            }
            else -> ""
        }
    }

    private fun checkTimeSectionVisibility() {
        // Outside the GoalsWizard flavor, an empty time shows only the "Set Time" button. The
        // GoalsWizard flavor never reaches this state.
        if ((ApplicationUtil.flavor != "GoalsWizard" &&
                activityDetailsViewModel.timeLiveData.value == null &&
                activityDetailsViewModel.timesLiveData.value.isNullOrEmpty())
        ) {
            binding.inTimeDetails.rbSetTime.visibility = View.VISIBLE
            binding.inTimeDetails.defaultTimeContainer.visibility = View.GONE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        } else {
            binding.inTimeDetails.rbSetTime.visibility = View.GONE
        }

        // Per-occurrence times are used only when there is more than one occurrence per day.
        // PerDay counts with repeatCount, other types with frequencyRepetitionCount, where null
        // counts as 0.
        if ((recurringSelectorViewModel.typeLiveData.value == "PerDay" && recurringSelectorViewModel.repeatCount > 1) ||
            (recurringSelectorViewModel.typeLiveData.value != "PerDay" && (activityDetailsViewModel.frequencyRepetitionCount.value
                    ?: 0) > 1)
        ) {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.GONE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.VISIBLE
            // With no times stored yet, only the first occurrence is edited.
            if (activityDetailsViewModel.timesLiveData.value.isNullOrEmpty()) {
                activateFirstOccurrenceTimeSection()
            } else {
                activateSpecificTimeOccurrencesSection()
            }
        } else if (recurringSelectorViewModel.typeLiveData.value == "PerDay") {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.VISIBLE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        } else {
            binding.inTimeDetails.defaultTimeContainer.visibility = View.VISIBLE
            binding.inTimeDetails.advancedTimeContainer.visibility = View.GONE
            return
        }
    }

    private fun activateSpecificTimeOccurrencesSection() {
        binding.inTimeDetails.rbSpecificTime.isChecked = true
        binding.inTimeDetails.rbEveryTime.isChecked = false
        binding.inTimeDetails.repetitionDurationContainer.visibility = View.GONE
        binding.inTimeDetails.repetitionSpecificContainer.visibility = View.VISIBLE
    }

}
