package com.dorsafen.goalswizard.ui.main.activities

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.core.view.children
import androidx.core.view.forEach
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment

class ActivityDetailsFragment : BaseFragment() {

    /**
     * Becomes true on the first click on any daily checkbox and never resets for this fragment
     * instance, so an empty day list after that stays empty.
     */
    private var isCheckBoxUnchecked = false

    private fun applyRepetitionHeaderLabel(label: CharSequence?) {

        binding.containerRepetition.setHeaderLabel2Text(label)
    }

    private fun onRecurringTypeClick(v: View) {
        when (v.id) {
            R.id.rb_daily ->
                recurringSelectorViewModel.setDaily()
            R.id.rb_weekly ->
                recurringSelectorViewModel.setWeekly()
            R.id.rb_monthly ->
                recurringSelectorViewModel.setMonthly()
            R.id.rb_specific_specific_week ->
                recurringSelectorViewModel.setSpecificWeek()
            // Both ids select the same specific-days mode.
            R.id.rb_specific_days,
            R.id.rb_specific_every_week ->
                recurringSelectorViewModel.setSpecificDays()
            R.id.rb_periodic ->
                recurringSelectorViewModel.setPeriodic()
            R.id.rb_yearly ->
                recurringSelectorViewModel.setYearly()
        }
        // Runs after every click here, including an id that matches no branch.
        activityDetailsViewModel.resetTimes()
    }

    private fun initRecurringDailyRepetitionSection() {

        recurringSelectorViewModel.dailyRepetitionWeekDays.observe(viewLifecycleOwner) {
            if (it.isNullOrEmpty()) {
                // No day selected and the user has not unchecked any: select every day
                if (!isCheckBoxUnchecked) {
                    val data = mutableListOf<Int>()
                    binding.inRecurring.inRecurringDaily.containerDaily.forEach { view ->
                        (view as? CheckBox)?.isChecked = true
                        data.add(
                            view.tag.toString().toInt()
                        )
                    }
                    recurringSelectorViewModel.dailyRepetitionWeekDays.postValue(data)
                }
            } else {
                // Only checks boxes and never unchecks them, so a box the user cleared keeps the
                // state the click left it in.
                it.forEach { checkBoxTag ->
                    binding.inRecurring.inRecurringDaily.containerDaily.findViewWithTag<CheckBox>(
                        checkBoxTag.toString()
                    )?.isChecked = true
                }
            }
        }

        binding.inRecurring.inRecurringDaily.npDailyRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }
        binding.inRecurring.inRecurringDaily.npDailyRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.dailyRepetitionCount.postValue(newValue)
        }
        recurringSelectorViewModel.dailyRepetitionCount.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringDaily.npDailyRepetition.value != it) {
                binding.inRecurring.inRecurringDaily.npDailyRepetition.value = it
            }
        }

        val onDailyClick = View.OnClickListener {
            val data = mutableListOf<Int>()
            binding.inRecurring.inRecurringDaily.containerDaily.forEach { view ->
                if ((view as CheckBox).isChecked) {
                    // Tags are collected in on-screen order, which follows the reordering, not
                    // numeric order.
                    data.add(view.tag.toString().toInt())
                }
            }
            isCheckBoxUnchecked = true
            recurringSelectorViewModel.dailyRepetitionWeekDays.postValue(data)
        }
        binding.inRecurring.inRecurringDaily.containerDaily.forEach {
            it.setOnClickListener(onDailyClick)
        }

        recurringSelectorViewModel.dailyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringDaily.tvLabelDailyRepetition.text = it
        }
    }

    private fun initDailyRepetitionDailyCheckboxViews() {
        // A first day of 1 keeps the layout order, Sunday first.
        if (PrefManager.getFirstDayOfTheWeek() == 1) {
            return
        }

        // Copy the children first, because the children sequence reads the container live and
        // would be empty after removeAllViews.
        val checkboxViews = mutableListOf<View>()
        // The index picks below need exactly seven children; the reorder comments put Sunday at
        // index 0 and Saturday at index 6.
        checkboxViews.addAll(binding.inRecurring.inRecurringDaily.containerDaily.children)
        binding.inRecurring.inRecurringDaily.containerDaily.removeAllViews()

        if (PrefManager.getFirstDayOfTheWeek() == 7) {
            //sat, sun, mon, tue, wed, thr, fri
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[6])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[0])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[1])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[2])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[3])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[4])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[5])
        } else if (PrefManager.getFirstDayOfTheWeek() == 2) {
            //mon,	tue, wed, thr, fri, sat, sun
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[1])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[2])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[3])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[4])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[5])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[6])
            binding.inRecurring.inRecurringDaily.containerDaily.addView(checkboxViews[0])
        }
    }

    private fun initRecurringWeeklyRepetitionSection() {
        binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 7     // How many times in a week
        }

        binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.weeklyRepetitionCount.postValue(newValue)
        }
        recurringSelectorViewModel.weeklyRepetitionCount.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.value != it) {
                binding.inRecurring.inRecurringWeekly.npWeeklyRepetition.value = it
            }
        }

        recurringSelectorViewModel.weeklyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringWeekly.tvLabelWeeklyRepetition.text = it
        }

        binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 4     // Repetition interval in weeks
        }
        binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.repetitionIntervalLiveData.postValue(newValue)
        }
        recurringSelectorViewModel.repetitionIntervalLiveData.observe(viewLifecycleOwner) { it ->
            if (recurringSelectorViewModel.typeLiveData.value == "PerWeek") {
                if (binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.value != it) {
                    binding.inRecurring.inRecurringWeekly.npPerWeekRepetition.value = it
                }
            }
        }

        recurringSelectorViewModel.weeklyRepetitionIntervalLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringWeekly.tvLabelPerWeekRepetition.text = it
        }
    }

    private fun initRecurringMonthlyRepetitionSection() {
        val onMonthDayClick = View.OnClickListener { clickedView ->
            val data = mutableListOf<Int>()
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
                // Every child of the selector must be a LinearLayout row, or this cast throws.
                it as LinearLayout
                it.forEach { view ->
                    if (view is CheckBox) {
                        if (view.isChecked) {
                            data.add(view.tag.toString().toInt())
                        }
                    }
                }
            }

            // At least one day must stay selected
            if (data.isEmpty()) {
                if (clickedView is CheckBox) {
                    clickedView.isChecked = true
                    data.add(clickedView.tag.toString().toInt())
                }
            }
            recurringSelectorViewModel.monthlyRepetitionDay.postValue(data)
        }

        binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
            it as LinearLayout
            it.forEach { view ->
                if (view is CheckBox) {
                    view.setOnClickListener(onMonthDayClick)
                }
            }
        }

        recurringSelectorViewModel.monthlyRepetitionDay.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.forEach {
                it as LinearLayout
                it.forEach { view ->
                    if (view is CheckBox) {
                        // Clear every box first, so the grid matches the posted list exactly and
                        // not a union with earlier state.
                        view.isChecked = false //uncheck all
                    }
                }
            }
            it.forEach {
                // findViewWithTag matches by equals on the string form; a day with no matching tag
                // is skipped.
                binding.inRecurring.inRecurringMonthly.containerMonthDaySelector.findViewWithTag<CheckBox>(
                    it.toString()
                )?.isChecked = true
            }
        }

        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.apply {
            wrapSelectorWheel = false
            minValue = 1
            maxValue = 12
        }
        binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.setOnValueChangedListener { _, _, newValue ->
            recurringSelectorViewModel.monthlyRepetitionMonth.postValue(
                newValue
            )
        }
        recurringSelectorViewModel.monthlyRepetitionMonth.observe(viewLifecycleOwner) { it ->
            if (binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value != it) {
                binding.inRecurring.inRecurringMonthly.npMonthlyRepetitionMonth.value = it
            }
        }

        recurringSelectorViewModel.monthlyRepetitionLabel.observe(viewLifecycleOwner) {
            binding.inRecurring.inRecurringMonthly.tvLabelDayOfTheMonth.text = it
        }
    }
}
