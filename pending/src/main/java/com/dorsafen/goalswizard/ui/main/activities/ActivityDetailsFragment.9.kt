package com.dorsafen.goalswizard.ui.main.activities

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.getDays
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Calendar
import java.util.Date

class ActivityDetailsFragment : BaseFragment() {

    private fun initDurationSection() {
        binding!!.containerDuration.setRoot(binding.contentRoot)
        // Daily routines never show the duration section.
        if (activityDetailsViewModel.isDailyRoutine) {
            binding.containerDuration.visibility = View.GONE
        }
        binding.containerDuration.setOnHeaderClickListener {
            binding.containerDuration.collapseWithTransition(true)
        }

        setDurationDaysVisibility()

        // Without wrapping, the wheels stop at their bounds: 0 to 7 days, 0 to 23 hours, 0 to 59
        // minutes.
        binding.npDurationDays.wrapSelectorWheel = false
        binding.npDurationDays.minValue = 0
        binding.npDurationDays.maxValue = 7
        // Each picker sends its new value together with the other two pickers' current values, so
        // the whole duration is always set at once.
        binding.npDurationDays.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                newVal,
                binding.npDurationHours.value,
                binding.npDurationMinutes.value
            )
        }
        activityDetailsViewModel.durationDaysLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.tvLabelDurationDays.setText(it)
            })

        binding.npDurationHours.wrapSelectorWheel = false
        binding.npDurationHours.minValue = 0
        binding.npDurationHours.maxValue = 23
        binding.npDurationHours.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                binding.npDurationDays.value,
                newVal,
                binding.npDurationMinutes.value
            )
        }
        activityDetailsViewModel.durationHoursLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.tvLabelDurationHours.setText(it)
            })

        binding.npDurationMinutes.wrapSelectorWheel = false
        binding.npDurationMinutes.minValue = 0
        binding.npDurationMinutes.maxValue = 59
        binding.npDurationMinutes.setOnValueChangedListener { _, _, newVal ->
            activityDetailsViewModel.setDuration(
                binding.npDurationDays.value,
                binding.npDurationHours.value,
                newVal
            )
        }

        binding.btnUnsetDuration.setOnClickListener {
            val duration = activityDetailsViewModel.durationLiveData.value
            // Pressing the button first resets a nonzero duration to zero. Pressing it again while
            // the duration is zero collapses the section.
            if (duration == 0) {
                binding.containerDuration.collapseWithTransition(true)
            } else
                activityDetailsViewModel.setDuration(0, 0, 0)
        }

        activityDetailsViewModel.durationLiveData.observe(viewLifecycleOwner, {
            val days = getDays(it)
            val hours = getHours(it)
            val minutes = getMinutes(it)
            // Each field is written back only when it differs, so a value the pickers already show
            // leaves them untouched.
            if (binding.npDurationDays.value != days) binding.npDurationDays.value = days
            if (binding.npDurationHours.value != hours) binding.npDurationHours.value = hours
            if (binding.npDurationMinutes.value != minutes) binding.npDurationMinutes.value =
                minutes
        })

        activityDetailsViewModel.durationLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerDuration.setHeaderLabel2Text(it)
            })

        activityDetailsViewModel.allDayLiveData.observe(viewLifecycleOwner, {
            binding.durationAllDaySwitch.isChecked = it
        })

        // All-day hides both the duration pickers and the time section. It also overrides the
        // header label until the switch is turned off, which clears it to null.
        binding.durationAllDaySwitch.setOnCheckedChangeListener { _, isChecked ->
            binding.contentContainerDuration.visibility = if (isChecked) View.GONE else View.VISIBLE
            binding.containerTime.visibility = if (isChecked) View.GONE else View.VISIBLE
            activityDetailsViewModel.setAllDaySwitch(isChecked)
            if (isChecked)
                binding.containerDuration.setHeaderLabel2Text("All Day")
            else
                binding.containerDuration.setHeaderLabel2Text(null)
        }
    }

    private fun initStartDateSection() {
        binding!!.containerStartDate.setRoot(binding.contentRoot)

        binding.containerStartDate.setOnHeaderClickListener {
            binding.containerStartDate.collapseWithTransition(true)
        }

        binding.startDateSelection.dateCalendarView.firstDayOfWeek =
            PrefManager.getFirstDayOfTheWeek()
        // The earliest selectable start is the first day of last month, with the current time of
        // day kept. For example, on 15 March this gives 1 February.
        val c = Calendar.getInstance()
        c.add(Calendar.MONTH, -1)
        c[Calendar.DAY_OF_MONTH] = 1
        // minDate is applied only on API 23 and above. Older devices get no lower bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            binding.startDateSelection.dateCalendarView.minDate = c.time.time
        }
        binding.startDateSelection.dateCalendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            activityDetailsViewModel.setStartDate(year, month, dayOfMonth)
            if (binding.inRecurring.rbYearly.isChecked) {
                val startDate = activityDetailsViewModel.startDateLiveData.value
                if (startDate != null) {
                    // Clear all month checkboxes, then select only the start date's month
                    val viewGroup1 =
                        binding.inRecurring.inRecurringYearly.containerMonthSelector as ViewGroup
                    // Month checkboxes sit inside row layouts, so each row's children are scanned.
                    // Every direct child is cast to LinearLayout.
                    var i = 0
                    while (i < viewGroup1.childCount) {
                        val li: ViewGroup = viewGroup1.getChildAt(i) as LinearLayout
                        for (j in 0 until li.childCount) {
                            val view: View? = li.getChildAt(j)
                            if (view is CheckBox) {
                                view.isChecked = false
                            }
                        }
                        i++
                    }
                    // postValue delivers on the main thread later, after the checkboxes above have
                    // already been cleared.
                    recurringSelectorViewModel.yearlyRepetitionMonths.postValue(
                        listOf(
                            month(
                                startDate
                            )
                        )
                    )
                }
            }
        }
        activityDetailsViewModel.startDateLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                val date = it.time
                val csDate =
                    removeTime(Date(binding.startDateSelection.dateCalendarView.date))
                // The calendar's date carries a time of day, so it is stripped before comparing.
                // The calendar is moved only when it shows a different day from the stored start
                // date.
                if (csDate == null || csDate.time != date) binding.startDateSelection.dateCalendarView.date =
                    it.time
            } else {
                // With no start date, the calendar shows today.
                binding.startDateSelection.dateCalendarView.date = Date().time
            }

            // This also forwards null when no start date is set.
            recurringSelectorViewModel.scheduleDate.value = it
        }

        activityDetailsViewModel.startDateLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerStartDate.setHeaderLabel2Text(it)
            })
    }

    private fun initEndDateSection() {
        binding!!.containerEndDate.setRoot(binding.contentRoot)

        binding.containerEndDate.setOnHeaderClickListener {
            binding.containerEndDate.collapseWithTransition(true)
        }

        binding.endDateSelection.dateCalendarView.firstDayOfWeek =
            PrefManager.getFirstDayOfTheWeek()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The end date cannot be earlier than the current moment, on API 23 and above.
            binding.endDateSelection.dateCalendarView.minDate = Calendar.getInstance().time.time
        }
        binding.endDateSelection.dateCalendarView.date = Calendar.getInstance().time.time
        binding.endDateSelection.dateCalendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            activityDetailsViewModel.setEndDate(
                year,
                month,
                dayOfMonth
            )

        }

        // A null end date leaves the calendar on whatever it shows, which is today after the setup
        // above.
        activityDetailsViewModel.endDateLiveData.observe(viewLifecycleOwner) {
            if (it != null) {
                val date = it.time
                val csDate = removeTime(Date(binding.endDateSelection.dateCalendarView.date))
                if (csDate == null || csDate.time != date) binding.endDateSelection.dateCalendarView.date =
                    it.time
            }
        }

        activityDetailsViewModel.endDateLabelLiveData.observe(
            viewLifecycleOwner,
            Observer {
                binding.containerEndDate.setHeaderLabel2Text(it)
            })
    }


    private fun initTagSection() {
        binding!!.containerTags.setOnClickListener {
            navigateToFragment(
                R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_tagsFragment
            )
        }

        tagsViewModel.dataSetLiveData.observe(viewLifecycleOwner, { list ->
            run dataSet@{
                // A null list leaves the tag views as they were.
                if (list == null) return@dataSet
                val selectedTags = list.filter { it.second }

                // With no selected tags, the placeholder icon shows instead of the chip group.
                if (selectedTags.isEmpty()) {
                    binding.containerTags.setBackgroundResource(R.drawable.edit_text_x_background_non_focused)
                    binding.ivTags.visibility = View.VISIBLE
                    binding.chgTag.visibility = View.GONE
                } else {
                    binding.containerTags.setBackgroundResource(R.drawable.edit_text_x_background_focused)
                    binding.ivTags.visibility = View.GONE
                    binding.chgTag.visibility = View.VISIBLE
                }

                // Chips are rebuilt from scratch on every emission, so stale tags never remain.
                binding.chgTag.removeAllViews()

                for (pair in selectedTags) {
                    val tag = pair.first
                    val t: TextView =
                        TextView(context, null, R.attr.chipTextViewStyle)
                    t.text = tag.name
                    binding.chgTag.addView(t)
                }
            }
        })
    }

}
