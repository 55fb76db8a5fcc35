package com.dorsafen.goalswizard.ui.main.activities

import android.os.Build
import android.view.View
import android.view.View.OnClickListener
import android.widget.CalendarView
import com.google.android.material.tabs.TabLayout
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

// Excerpt: this file shows part of the class ActivityDetailsFragment. It covers the
// repetition header, the to-do and recurring section setup, and their listeners.
// Members used here and declared in other parts of the class:
// private fun getBinding(): FragmentActivityDetailsBinding
// private fun getActivityDetailsViewModel(): ActivityDetailsViewModel
// private fun getRecurringSelectorViewModel(): RecurringSelectorViewModel
// private fun getToDoSelectorViewModel(): ToDoSelectorViewModel
// private fun getReminderViewModel(): ReminderViewModel
// private fun setTargetVisibility()
// private fun initRecurringDailyRepetitionSection()
// private fun initRecurringWeeklyRepetitionSection()
// private fun initRecurringMonthlyRepetitionSection()
// private fun initRecurringSpecificDaysRepetitionSection()
// private fun initRecurringPeriodicRepetitionSection()
// private fun initRecurringYearlyRepetitionSection()
// private fun setDurationDaysVisibility()
// private fun closeAllSection(besides: View)
// private fun openDialog(appName: String, message: String)
class ActivityDetailsFragment : BaseFragment() {
    private var recurringCount: Int = 0
    private var habitsCount: Int = 0

    private val onToDoTypeClick = OnClickListener { v: View ->
        val id = v.id
        when (id) {
            R.id.rb_today -> {
                toDoSelectorViewModel.setToday()
            }
            R.id.rb_tomorrow -> {
                toDoSelectorViewModel.setTomorrow()
            }
            R.id.rb_someday -> {
                toDoSelectorViewModel.setSomeday()
            }
        }
    }
    /**
     * Maps the clicked radio button to a recurring type and refreshes the info container. Ids not
     * listed leave details null, so nothing is updated.
     */
    private val onRecurringTypeClick = OnClickListener { v: View? ->
        var details: ActivityDetails? = null
        when (v!!.id) {
            R.id.rb_daily -> {
                recurringSelectorViewModel.setDaily()
                details = ActivityDetails.RecurringDailyFragment
            }
            R.id.rb_weekly -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringWeeklyFragment
            }
            R.id.rb_monthly -> {
                recurringSelectorViewModel.setMonthly()
                details = ActivityDetails.RecurringMonthlyFragment
            }
            R.id.rb_periodic -> {
                recurringSelectorViewModel.setPeriodic()
                details = ActivityDetails.RecurringPeriodicFragment
            }
            R.id.rb_specific_days -> {
                // Keeps a sub-option selected: if neither every-month nor specific-week is
                // checked, every-week is checked before the type is set.
                if (!binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryMonth.isChecked && !binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked) {
                    binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked =
                        true
                }
                // All three specific-days buttons call setWeekly and open the same details
                // fragment.
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            R.id.rb_specific_every_week -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            R.id.rb_specific_specific_week -> {
                recurringSelectorViewModel.setWeekly()
                details = ActivityDetails.RecurringSpecificDaysFragment
            }
            R.id.rb_yearly -> {
                recurringSelectorViewModel.setYearly()
                details = ActivityDetails.RecurringYearlyFragment
            }
        }
        // The current periodic start date and every-week days are passed on unchanged.
        // containerDetails must already hold a value, or the !! throws.
        if (details != null) {
            val containerDetails = activityDetailsViewModel.containerDetails.value
            activityDetailsViewModel.updateInfoContainers(
                details,
                containerDetails!!.periodicStartDate,
                containerDetails.everyWeekDays
            )
        }
    }

    private fun initRepetition() {
        binding.containerRepetition.setRoot(binding.contentRoot)
        binding.containerRepetition.setOnHeaderClickListener {
            closeAllSection(binding.containerRepetition)
            binding.containerRepetition.collapseWithTransition(true)
        }

        // Daily routines hide the tabs, so the user cannot switch between one-time and recurring.
        if (activityDetailsViewModel.isDailyRoutine) {
            binding.tabLayout.visibility = View.GONE
        }

        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        initToDoSection()
                        binding.inOneTime.root.visibility = View.VISIBLE
                        binding.inRecurring.root.visibility = View.GONE
                        binding.containerFrequency.visibility = View.GONE
                        binding.containerRepetitionInterval.visibility = View.GONE
                        activityDetailsViewModel.isRecurring = false
                        setTargetVisibility()
                        setDurationDaysVisibility()
                        binding.containerStartDate.visibility = View.GONE
                        binding.containerEndDate.visibility = View.GONE
                        binding.containerGoogleCalendar.visibility = View.VISIBLE
                    }
                    // Recurring is only entered if the plan limit allows it. Otherwise tab 0 is
                    // selected, which runs this listener again with position 0 and restores the
                    // one-time layout.
                    1 -> if (checkRecurringLimitations()) {
                        initRecurringSection()
                        binding.inOneTime.root.visibility = View.GONE
                        binding.inRecurring.root.visibility = View.VISIBLE
                        activityDetailsViewModel.isRecurring = true
                        setTargetVisibility()
                        setDurationDaysVisibility()
                    } else {
                        val tab2 = binding.tabLayout.getTabAt(0)
                        tab2?.select()
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // The listener is already attached, so select() below also runs the section setup. The
        // direct init call covers the case where the tab is already at the right position and
        // select() is skipped.
        if (activityDetailsViewModel.isRecurring) {
            initRecurringSection()
            if (binding.tabLayout.selectedTabPosition != 1) {
                val tab = binding.tabLayout.getTabAt(1)
                tab?.select()
            }
        } else {
            initToDoSection()
            if (binding.tabLayout.selectedTabPosition != 0) {
                val tab = binding.tabLayout.getTabAt(0)
                tab?.select()
            }
        }
    }
    
    /**
     * Returns false and shows the upgrade dialog only on the Free plan, for a task that is new
     * (objectId 0) or not yet recurring, once its kind has reached the limit. A null task value
     * passes. With no current account, the plan comes from the account manager. For example, a new
     * Habit with habitsCount at 3 is refused, while any other type compares recurringCount
     * instead.
     */
    private fun checkRecurringLimitations(): Boolean {
        activityDetailsViewModel.taskLiveData.value?.apply {
            if (objectId == 0L || !isRecurring) {
                val currentAccount = Account.currentAccount()
                val subscriptionPlan = currentAccount?.plan ?: DAL.instance.accountManager.authorizedPlan
                if (subscriptionPlan == Account.Plan.Free) {
                    val count =  if (type == "Habit") {
                        habitsCount
                    } else {
                        recurringCount
                    }
                    // Free plan allows at most 3 recurring activities of each kind
                    if (count >= 3) {
                        val appName = ApplicationUtil.string.advancedOrPremium()
                        val text = getString(R.string.recurring_add_limited_message,
                            3.toString(), appName)
                        openDialog(appName, text)
                        return false
                    }
                }
            }
        }
        
        return true
    }

    private fun initToDoSection() {
        binding.tvWarningText.visibility = View.GONE
        binding.containerRepetition.setHeaderLabel1Text(getString(R.string.date_repetition))
        binding.inOneTime.calendarView.firstDayOfWeek = PrefManager.firstDayOfTheWeek
        toDoSelectorViewModel.dateLabelLiveData.observe(viewLifecycleOwner
        ) { charSequence: CharSequence? ->
            binding.containerRepetition.setHeaderLabel2Text(
                charSequence
            )
        }
        toDoSelectorViewModel.dateLiveData.observe(viewLifecycleOwner) { date: Date? ->
            var calendarDate: Date? = null
            // A null date clears the task date in both the reminder and activity view models. The
            // calendar and radio buttons are left as they are.
            if (date == null) {
                reminderViewModel.setTaskDate(null)
                activityDetailsViewModel.setTaskDate(null)
            }
            if (date != null) {
                val dateTime = date.time
                calendarDate = removeTime(Date(binding.inOneTime.calendarView.date))
                val calendarDateTime = calendarDate?.time
                reminderViewModel.setTaskDate(date)
                activityDetailsViewModel.setTaskDate(date)
                // The calendar's midnight value is compared with the raw date, so a date that
                // carries a time part always moves the calendar.
                if (calendarDateTime == null || calendarDateTime != dateTime) {
                    binding.inOneTime.calendarView.date = date.time
                }
                // Today and tomorrow are tested in that order, and anything else counts as
                // someday. The group is only re-checked when the selection differs.
                val radioButtonId =
                    if (toDoSelectorViewModel.isToday) R.id.rb_today else if (toDoSelectorViewModel.isTomorrow) R.id.rb_tomorrow else R.id.rb_someday
                if (binding.inOneTime.rgDays.checkedRadioButtonId != radioButtonId) {
                    binding.inOneTime.rgDays.check(radioButtonId)
                }
            }
        }
        binding.inOneTime.rbToday.setOnClickListener(onToDoTypeClick)
        binding.inOneTime.rbTomorrow.setOnClickListener(onToDoTypeClick)
        binding.inOneTime.rbSomeday.setOnClickListener(onToDoTypeClick)

        // On API 23 and up, the earliest selectable day is one month before the current moment.
        // Below that, no lower bound is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val date = Date().addMonths(-1).time
            binding.inOneTime.calendarView.minDate = date
        }
        // CalendarView reports the month zero-based (January is 0), and it is passed on as is.
        binding.inOneTime.calendarView.setOnDateChangeListener { _: CalendarView, year: Int, month: Int, dayOfMonth: Int ->
            toDoSelectorViewModel.setDate(
                year,
                month,
                dayOfMonth
            )
        }
    }

    private fun initRecurringSection() {
        binding.containerRepetition.setHeaderLabel1Text(getString(R.string.repetition))
        // Every type button is set explicitly, so at most one matches. "Weekly" and
        // "Weekly_Specific" both check specific days and differ only in the sub-option. An unknown
        // or null type unchecks them all.
        recurringSelectorViewModel.typeLiveData.observe(viewLifecycleOwner) { type: String? ->
            binding.inRecurring.rbDaily.isChecked =
                type == "PerDay"
            binding.inRecurring.rbWeekly.isChecked =
                type == "PerWeek"
            binding.inRecurring.rbMonthly.isChecked =
                type == "Monthly"
            binding.inRecurring.rbPeriodic.isChecked =
                type == "PeriodDays"
            binding.inRecurring.rbYearly.isChecked =
                type == "Yearly"
            binding.inRecurring.rbSpecificDays.isChecked =
                type == "Weekly" || type == "Weekly_Specific"
            binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked =
                type == "Weekly"
            binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked =
                type == "Weekly_Specific"
            // Frequency is hidden for daily and shown for the other types. If no type matches, its
            // visibility is left unchanged.
            if (binding.inRecurring.rbDaily.isChecked) {
                binding.containerFrequency.visibility = View.GONE
            } else if (binding.inRecurring.rbWeekly.isChecked
                || binding.inRecurring.rbMonthly.isChecked
                || binding.inRecurring.rbPeriodic.isChecked
                || binding.inRecurring.rbSpecificDays.isChecked
                || binding.inRecurring.rbYearly.isChecked) {
                binding.containerFrequency.visibility = View.VISIBLE
            }

            // Daily routines hide frequency and the daily repetition row whatever type is
            // selected.
            if (activityDetailsViewModel.isDailyRoutine) {
                binding.containerFrequency.visibility = View.GONE
                binding.inRecurring.inRecurringDaily.containerDailyRepetition.visibility =
                    View.GONE
            }
            // Start and end dates are only ever shown here. Switching to the one-time tab hides
            // them.
            if (binding.inRecurring.rbDaily.isChecked
                || binding.inRecurring.rbWeekly.isChecked
                || binding.inRecurring.rbMonthly.isChecked
                || binding.inRecurring.rbPeriodic.isChecked
                || binding.inRecurring.rbSpecificDays.isChecked
                || binding.inRecurring.rbYearly.isChecked) {
                binding.containerStartDate.visibility = View.VISIBLE
                binding.containerEndDate.visibility = View.VISIBLE
            }
            // The repetition interval applies only to the specific-week option or to yearly.
            val visible = binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked
                        || binding.inRecurring.rbYearly.isChecked
            binding.containerRepetitionInterval.visibility =
                if (visible) View.VISIBLE else View.GONE
            // Only the PerWeek type hides the calendar option and shows the warning text.
            binding.containerGoogleCalendar.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.GONE else View.VISIBLE
            binding.tvWarningText.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.VISIBLE else View.GONE

            binding.inRecurring.inRecurringDaily.root.visibility =
                if (binding.inRecurring.rbDaily.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringWeekly.root.visibility =
                if (binding.inRecurring.rbWeekly.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringMonthly.root.visibility =
                if (binding.inRecurring.rbMonthly.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringPeriodic.root.visibility =
                if (binding.inRecurring.rbPeriodic.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringSpecificDays.root.visibility =
                if (binding.inRecurring.rbSpecificDays.isChecked) View.VISIBLE else View.GONE
            binding.inRecurring.inRecurringYearly.root.visibility =
                if (binding.inRecurring.rbYearly.isChecked) View.VISIBLE else View.GONE

            binding.inRecurring.inRecurringSpecificDays.npSpecificDaysRepetition.visibility =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.isChecked) View.VISIBLE else View.GONE
            // When the second picker is above 1, the weekday row fades to alpha 0 rather than
            // going GONE, so the layout does not shift.
            binding.inRecurring.inRecurringSpecificDays.containerWeekDays.alpha =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked && binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
            binding.inRecurring.inRecurringSpecificDays.npSpecificWeekContainer.root.visibility =
                if (binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.isChecked) View.VISIBLE else View.GONE
            // Same fade rule for the yearly weekday row.
            binding.inRecurring.inRecurringYearly.containerYearlyWeekday.alpha =
                if (binding.inRecurring.rbYearly.isChecked && binding.inRecurring.inRecurringYearly.npSpecificYearContainer.npSpecificDaysRepetitionSpecificWeekSecond.value > 1) 0f else 1f
        }
        recurringSelectorViewModel.repetitionLabelLiveData.observe(
            viewLifecycleOwner
        ) { charSequence: CharSequence? ->
            binding.containerRepetition.setHeaderLabel2Text(
                charSequence
            )
        }
        binding.inRecurring.rbDaily.setOnClickListener(onRecurringTypeClick)
        binding.inRecurring.rbWeekly.setOnClickListener(onRecurringTypeClick)
        binding.inRecurring.rbMonthly.setOnClickListener(onRecurringTypeClick)
        binding.inRecurring.rbPeriodic.setOnClickListener(onRecurringTypeClick)
        binding.inRecurring.rbSpecificDays.setOnClickListener(onRecurringTypeClick)
        binding.inRecurring.inRecurringSpecificDays.rbSpecificEveryWeek.setOnClickListener(
            onRecurringTypeClick
        )
        binding.inRecurring.inRecurringSpecificDays.rbSpecificSpecificWeek.setOnClickListener(
            onRecurringTypeClick
        )
        binding.inRecurring.rbYearly.setOnClickListener(onRecurringTypeClick)
        // The sub-sections are initialised on every call, after the listeners are attached.
        initRecurringDailyRepetitionSection()
        initRecurringWeeklyRepetitionSection()
        initRecurringMonthlyRepetitionSection()
        initRecurringSpecificDaysRepetitionSection()
        initRecurringPeriodicRepetitionSection()
        initRecurringYearlyRepetitionSection()
    }
}
