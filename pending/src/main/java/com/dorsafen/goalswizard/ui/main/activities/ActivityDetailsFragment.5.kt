package com.dorsafen.goalswizard.ui.main.activities

import android.text.InputFilter
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.core.view.forEach
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.numberName
import com.dorsafen.goalswizard.wizard.database.models.Task

class ActivityDetailsFragment : BaseFragment() {
    private fun checkMonthlyRepetitionDays(values: List<Number>) {
        // Day numbers may arrive as non-integers, so 5.0 becomes "5" to match the CheckBox tag.
        // Every week row is searched, and rows without a matching tag are skipped.
        values.forEach { day ->
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach { week ->
                (week as LinearLayout).findViewWithTag<CheckBox>(day.toInt().toString())?.isChecked = true
            }
        }
    }

    private fun postMonthlyRepetitionMonth(numberPicker: NumberPicker, i: Int, i2: Int) {
        recurringSelectorViewModel.monthlyRepetitionMonth.postValue(i2)
    }

    private fun updateMonthlyRepetitionMonthPicker(value: Int?) {
        if (binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value == value) return
        // A null value passes the equality guard and then throws here.
        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value = value!!
    }
    private fun updateMonthlyRepetitionLabel(label: CharSequence?) {
        binding.inRecurring.inRecurringMonthly.tvLabelMonthlyRepetitionMonth.text = label
    }

// Specific days
    private fun initRecurringSpecificDaysRepetitionSection() {
recurringSelectorViewModel.specificDaysRepetitionWeekDays.observe(viewLifecycleOwner, {
            // Only the listed days get checked; boxes already checked stay checked. All boxes are
            // cleared only when the list is null or empty.
            if (!it.isNullOrEmpty()) {
                it.forEach { day ->
                    binding.inRecurring.inRecurringSpecificDays.containerWeekDays.findViewWithTag<CheckBox>(day.toString())?.isChecked = true
                }
            } else binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { (it as? CheckBox)?.isChecked = false }
        })

val onWeekDayClick = View.OnClickListener { view ->
            val selectedDays = ArrayList<Int>()
            // The full selection is rebuilt from every box's state on each click. Every child must
            // be a CheckBox whose tag parses as an Int, or this throws.
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { val button = it as CheckBox; if (button.isChecked) selectedDays.add(button.tag.toString().toInt()) }
            // With postValue, several clicks before dispatch reach observers only as the last
            // list.
            recurringSelectorViewModel.specificDaysRepetitionWeekDays.postValue(selectedDays)
        }
binding.inRecurring.inRecurringSpecificDays.containerWeekDays.forEach { it.setOnClickListener(onWeekDayClick) }

binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.maxValue = 4
// With value 1 this reads "every 1 week", and with 3 it reads "every 3 weeks", using the localized
// strings.
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.setFormatter { value ->
            "${getString(R.string.every)} $value ${if (value > 1) getString(R.string.weeks) else getString(R.string.week)}"
        }
// Drops the filters on the picker's inner EditText so the default input filter doesn't restrict
// the formatted text.
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekPerWeeks.postValue(value)
        }
recurringSelectorViewModel.specificDaysRepetitionWeekPerWeeks.observe(viewLifecycleOwner, {
            // Skips the write when the picker already shows the value. A null posted value throws
            // on the next line. With wrapping off, out-of-range values are clamped to 1..4.
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.value = it!!
        })

binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.maxValue = 6
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.setFormatter { value -> numberName(value) }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeek.postValue(value)
        }
recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeek.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekFirst.value = it!!
        })
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.wrapSelectorWheel = false
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.minValue = 1
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.maxValue = 4
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.setFormatter { value -> Task.specificDaysTypeName(value) }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.forEach {
            if (it is EditText) it.filters = emptyArray<InputFilter>()
        }
binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeekType.postValue(value)
            // This reads the picker, which already holds the new value. Any type above 1 only
            // fades the week-day boxes out; it does not disable them.
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.alpha = if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
        }
recurringSelectorViewModel.specificDaysRepetitionWeekSpecificWeekType.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value == it) return@observe
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value = it!!
        })
    }

// Set periodic

    private fun initRecurringPeriodicRepetitionSection() {
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.wrapSelectorWheel = false
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.minValue = 1
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.maxValue = 10
binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.setOnValueChangedListener { _, i, value ->
            recurringSelectorViewModel.periodicRepetitionCount.postValue(value)
        }

// Same guard as the other pickers. Values are kept within 1..10, and a null value throws.
recurringSelectorViewModel.periodicRepetitionCount.observe(viewLifecycleOwner, {
            if (binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.value == it) return@observe
            binding.inRecurring.inRecurringPeriodic.npPeriodicRepetition.value = it!!
        })

recurringSelectorViewModel.periodicRepetitionLabel.observe(viewLifecycleOwner, {
            binding.inRecurring.inRecurringPeriodic.tvLabelPeriodicTwoRepetition.text = it
        })
    }
}
