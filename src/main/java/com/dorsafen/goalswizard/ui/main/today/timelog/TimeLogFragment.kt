/*
 * Shows one day's logged activities as a list and as a color-coded percentage circle, and redraws
 * both each time the view model publishes a data set. The day picker writes the chosen date into
 * the view model and asks it to rebuild. The observer then removes duplicates, adds a total row
 * for the list only, and feeds the color adapter and the circle from the same deduplicated list.
 * Adapter callbacks either save edits through the time-log view model or pass the item to the
 * shared timekeeper view model before navigating. A "type" argument switches to the end-of-day
 * menu, and a stats date argument hides the picker and fixes the date.
 */
package com.dorsafen.goalswizard.ui.main.today.timelog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTimeLogBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperViewModel
import com.dorsafen.goalswizard.widgets.WDayPicker
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import java.util.Date

class TimeLogFragment : BaseFragment(false) {
    //VM
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    /**
     * Scoped to this fragment, while the other two are activity-scoped, so whatever is set on them
     * before navigating is still there on the destination screen.
     */
    private val timeLogViewModel: TimeLogViewModel by viewModels()
    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()

    //adapters
    private var timeLogAdapter: TimeLogAdapter? = null
    private var timeLogColorAdapter: TimeLogColorAdapter? = null

    //view binding
    private var _binding: FragmentTimeLogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws a
     * NullPointerException.
     */
    private val binding get() = _binding!!

    //data set
    private val colorList = IntArray(6) //colorId
    private val colorShadowList = IntArray(6) //colorId
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }
    /**
     * Given to the adapter when it is built; later updates reach the adapter through setData.
     */
    private val data = mutableListOf<Any>()

    //args
    private var statsItemDate = 0L

    /**
     * -1 means no "type" argument was passed. Any value of 0 or more marks the daily-reflection
     * flow, which picks the end-of-day menu and is forwarded to plan-my-day.
     */
    private var planMyDayType: Int = -1
    private fun isFromDailyReflection() = planMyDayType > -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.setTitle(getString(R.string.time_log), false)

        arguments?.let {
            // Read before the options menu is built, because onCreateOptionsMenu depends on it.
            planMyDayType = it.getInt("type", -1)
        }

        _binding = FragmentTimeLogBinding.inflate(inflater, container, false)

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the destroyed view hierarchy is not kept while the fragment waits
        // on the back stack.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both color arrays must be filled before the data set observer below first runs.
        initColorList()
        initColorShadowList()

        timeLogAdapter = TimeLogAdapter(data, object : TimeLogListener {
            override fun openTimeKeeper(obj: Any) {
                // The shared view model is prepared before navigating so the timekeeper screen
                // finds the item already set.
                timekeeperViewModel.prepareTimeKeeper(obj)

                navigateToFragment(R.id.time_log_fragment, R.id.timeLogFragment_to_timeKeeperFragment)
            }

            override fun setDuration(task: Task?) {
                timeLogViewModel.saveTask(task)
            }

            override fun setTimeSpent(task: Task?, taskOccurrence: TaskOccurrence?) {
                // Both the task and its occurrence are saved, in that order.
                timeLogViewModel.saveTask(task)
                timeLogViewModel.saveTaskOccurrence(taskOccurrence)
            }
        })

        binding.rvTimeLog.adapter = timeLogAdapter

        timeLogColorAdapter = TimeLogColorAdapter()

        binding.rvColors.adapter = timeLogColorAdapter

        timeLogViewModel.apply {
            //data
            subtitleLiveData.observe(viewLifecycleOwner, { subtitle ->
                setSubtitle(subtitle)
            })
            binding.dayPickerTimeLog.setCallback(object : WDayPicker.Callback {
                override fun onDateChange(date: Date) {
                    // The date is set synchronously so that buildDataSet reads the newly picked
                    // date.
                    targetDateLiveData.value = date

                    timeLogViewModel.buildDataSet()
                }
            })

            dataSetLiveData.observe(viewLifecycleOwner, { dataSet ->
                //empty view
                binding.tapToAddOnActivityTv.visibility = if (dataSet.isEmpty()){
                    View.VISIBLE
                } else {
                    View.GONE
                }

                //distinct
                val newData: MutableList<Any> = mutableListOf()

                // contains compares with equals and keeps the first copy, so [A, B, A] becomes [A,
                // B]. The check runs in quadratic time.
                for (el in dataSet) {
                    if (!newData.contains(el)) newData.add(el)
                }

                // The LiveData's list is rewritten in place only when duplicates were found, so
                // later readers of that list see the deduplicated entries.
                if (dataSet != newData) {
                    dataSet.clear()
                    dataSet.addAll(newData)
                }

                //add total
                val dataSetWithTotal = this.addTotal(dataSet)

                // The list adapter gets the version with the total, while the colors below are
                // computed from dataSet without it.
                timeLogAdapter?.setData(dataSetWithTotal)

                //calc colors/Percent
                val timeLogColorList = getColorList(this@TimeLogFragment.colorList, this@TimeLogFragment.colorShadowList, dataSet)

                //update color circle view
                binding.circleItemSpentPercentContainer.visibility = if (timeLogColorList.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                timeLogColorAdapter?.setData(timeLogColorList)

                binding.circleItemSpentPercent.setTimeLogList(timeLogColorList)
            })
            displayOptionsLiveData.observe(viewLifecycleOwner, { menuItems ->
                displayOptionsDialogFragment.menuItemsLiveData.value = menuItems
            })
        }

        displayOptionsDialogFragment.apply {
            setOnClickListener { item ->
                timeLogViewModel.menuManager.itemClick(item)

                // Sorts the data again after the display option changes.
                timeLogViewModel.sorted()

                displayOptionsDialogFragment.dismiss()
            }
        }

        binding.tapToAddOnActivityTv.setOnClickListener {
            activityDetailsViewModel.state = ActivityDetailState.ADD_ACTIVITY

            val today = removeTime(Date())

            // The new activity's target date is set from the current date passed through
            // removeTime.
            val newActivity = Task()
            newActivity.apply {
                targetDate = today
            }

            activityDetailsViewModel.setTask(newActivity)

            navigateToFragment(R.id.time_log_fragment, R.id.timeLogFragment_to_activityDetailsFragment)
        }

        // args
        statsItemDate = arguments?.getLong("todo_stats_item_date") ?: 0L
        // 0 means no stats date was passed. Otherwise the picker is hidden so the date cannot
        // change.
        if (statsItemDate != 0L) {
            binding.dayPickerTimeLog.visibility = View.GONE
            timeLogViewModel.targetDateLiveData.value = Date(statsItemDate)
        }
    }

    private fun initColorList() {
        colorList[0] = R.color.time_log_color1
        colorList[1] = R.color.time_log_color2
        colorList[2] = R.color.time_log_color3
        colorList[3] = R.color.time_log_color4
        colorList[4] = R.color.time_log_color5
        colorList[5] = R.color.time_log_color6
    }

    private fun initColorShadowList() {
        colorShadowList[0] = R.color.time_log_color_shadow1
        colorShadowList[1] = R.color.time_log_color_shadow2
        colorShadowList[2] = R.color.time_log_color_shadow3
        colorShadowList[3] = R.color.time_log_color_shadow4
        colorShadowList[4] = R.color.time_log_color_shadow5
        colorShadowList[5] = R.color.time_log_color_shadow6
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The daily-reflection check comes first, so the end-of-day menu wins whatever the flavor
        // is.
        val menuId = when {
            isFromDailyReflection() -> {
                R.menu.time_log_end_day
            }
            ApplicationUtil.flavor == "ProductivityWizard" -> {
                R.menu.time_log_pw
            }
            else -> {
                R.menu.time_log_sw_gw
            }
        }

        inflater.inflate(menuId, menu)
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.tracking_history -> {
                navigateToFragment(R.id.time_log_fragment, R.id.timeLogFragment_to_trackingHistoryFragment, bundleOf("from_time_log" to true))
            }
            R.id.tracker -> {
                navigateToFragment(R.id.time_log_fragment, R.id.timeLogFragment_to_activityRecurringStatsFragment,
                    bundleOf("is_habit_stats" to false, "from_time_log" to true))
            }
            R.id.display_options -> {
                displayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
            }
            R.id.next -> {
                // Passes planMyDayType on so plan-my-day continues the same flow.
                navigateToFragment(R.id.time_log_fragment, R.id.timeLogFragment_to_planMyDayFragment, bundleOf("type" to planMyDayType))
            }
        }

        // Returns true for every item, including ids not handled above.
        return true
    }
}
