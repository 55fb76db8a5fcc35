package com.dorsafen.goalswizard.ui.main.activities

import android.text.InputFilter
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.numberName
import com.dorsafen.goalswizard.wizard.database.models.Task

// Wires up the recurring yearly repetition controls (weekday and month checkboxes, specific-week pickers)
// and the repetition interval section (header, interval picker and unit label), binding them
// to the recurring selector view model.
class ActivityDetailsFragment : BaseFragment() {

    private fun initRecurringYearlyRepetitionSection() {
        recurringSelectorViewModel.yearlyRepetitionWeekDays.observe(viewLifecycleOwner) { weekDays ->
            when {
                // A non-empty list only checks the listed days; boxes for days not in it keep
                // their current state. Only an empty or null list clears them all.
                !weekDays.isNullOrEmpty() -> weekDays.forEach { day ->
                    binding.inRecurring.inRecurringYearly.containerYearlyWeekday.findViewWithTag<CheckBox>(day.toString())?.isChecked = true
                }
                else -> binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.mapNotNull { it as? CheckBox }.forEach {
                    it.isChecked = false
                }
            }
        }
        val onWeekDayCheckboxClick = View.OnClickListener {
            val weekDays = mutableListOf<Int>()
            // Every child of this container must be a CheckBox whose tag parses as an Int, or the
            // cast or toInt() throws.
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.filter { (it as CheckBox).isChecked }.forEach {
                weekDays.add(it.tag.toString().toInt())
            }

            // postValue delivers on the main thread later, so the observer above sees the list
            // after this click returns.
            recurringSelectorViewModel.yearlyRepetitionWeekDays.postValue(weekDays)
        }
        binding.inRecurring.inRecurringYearly.containerYearlyWeekday.children.forEach { it.setOnClickListener(onWeekDayCheckboxClick) }

        val onMonthCheckboxClick = View.OnClickListener {
            val months = mutableListOf<Int>()
            // Every child of the month selector must be a LinearLayout, because the cast is not a
            // safe cast; only CheckBox children inside each row are read.
            binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { it as LinearLayout }.forEach { container ->
                container.children.filter { v -> v is CheckBox && v.isChecked }.forEach {
                    months.add(it.tag.toString().toInt())
                }
            }

            // At least one month stays selected: re-check the clicked box if it was the last one
            if (months.isEmpty() && it is CheckBox) {
                it.isChecked = true
                months.add(it.tag.toString().toInt())
            }

            recurringSelectorViewModel.yearlyRepetitionMonths.postValue(months)
        }
        binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { it as LinearLayout }.forEach { container ->
            container.children.filter { it is CheckBox }.forEach {
                it.setOnClickListener(onMonthCheckboxClick)
            }
        }
        // Months are only ever checked here, never unchecked, so the boxes rely on user clicks to
        // clear.
        recurringSelectorViewModel.yearlyRepetitionMonths.observe(viewLifecycleOwner) {
            it.forEach { month ->
                binding.inRecurring.inRecurringYearly.containerMonthSelector.children.mapNotNull { v -> v as LinearLayout }.forEach { v ->
                    v.findViewWithTag<CheckBox>(month.toString())?.isChecked = true
                }
            }
        }

        binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.apply {
            // No wrap, so the ends of the 1..6 range do not cycle into each other.
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 6

            setFormatter { value ->
                value.numberName()
            }

            children.mapNotNull { it as? EditText }.forEach {
                // Clearing the text field's input filters keeps the picker's formatted names from
                // being rejected as input.
                it.filters = arrayOf<InputFilter>()
            }
        }.setOnValueChangedListener { picker, _, _ ->
            recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeek.postValue(picker.value)
        }
        recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeek.observe(viewLifecycleOwner) { value ->
            if (binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.value != value) {
                binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekFirst.value = value
            }
        }

        binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 4

            setFormatter { value ->
                Task.specificDaysTypeName(value)
            }

            children.mapNotNull { it as? EditText }.forEach {
                it.filters = arrayOf<InputFilter>()
            }
        }.setOnValueChangedListener { picker, _, _ ->
            recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeekType.postValue(picker.value)
            val v1 = binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond
            // The weekday row is hidden through alpha when the type is above 1. For example, type
            // 1 shows it and type 2 hides it, though it stays in the layout.
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.alpha = if (v1.value > 1) 0.0f else 1.0f
        }
        recurringSelectorViewModel.yearlyRepetitionWeekSpecificWeekType.observe(viewLifecycleOwner) { value ->
            if (binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value != value) {
                binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value = value
            }
        }
    }

    private fun initRepetitionIntervalSection() {
        binding.containerRepetitionInterval.setRoot(binding.contentRoot)
        binding.containerRepetitionInterval.setOnHeaderClickListener {
            binding.containerRepetitionInterval.collapseWithTransition(true)
        }
        recurringSelectorViewModel.repetitionIntervalLabel.observe(viewLifecycleOwner) {
            binding.containerRepetitionInterval.setHeaderLabel2Text(it)
        }

        // The interval is limited to 1..12 and does not wrap.
        binding.npRepIntervalPicker.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }.setOnValueChangedListener { picker, _, _ ->
            with(picker) {
                recurringSelectorViewModel.repetitionIntervalLiveData.postValue(value)
            }
        }
        recurringSelectorViewModel.repetitionIntervalUnitLabel.observe(viewLifecycleOwner) {
            binding.tvLabelRepIntervalUnit.text = it
        }
        recurringSelectorViewModel.repetitionIntervalLiveData.observe(viewLifecycleOwner) {
            if (binding.npRepIntervalPicker.value != it) {
                binding.npRepIntervalPicker.value = it
            }
        }
    }
}
