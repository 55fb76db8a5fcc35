/*
 * Shows a tabbed statistics page for recurring activities, with stats, results and time tabs, or
 * only the time tab when opened from the time log. onCreate reads the arguments into the companion
 * flag isHabitStats, which getInstance later reads when the pager builds each page, so onCreate
 * must run before any page is created. onViewCreated builds the tab titles and pager, links the
 * display-options dialog to the activity-scoped ActivityStatsViewModelSWGW, and watches for a
 * selected task that opens the tracking history page. A timeline listener re-navigates to this
 * same destination when the calendar day changes, rebuilding the page.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavOptions
import com.google.android.material.tabs.TabLayoutMediator
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityRecurringStatsBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.extensions.dayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.ActivityStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.results.RecurringResultsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.results.RecurringResultsViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.stats.RecurringStatsFragmentSWGW
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.time.RecurringTimeFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.time.RecurringTimeViewModel
import com.dorsafen.goalswizard.ui.main.utils.OpenUpdatePageUtils
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Task

import java.util.Date

class ActivityRecurringStatsFragment : BaseFragment(false) {

    companion object {
        /**
         * Kept in the companion, so every instance shares it and the most recent onCreate decides
         * its value.
         */
        private var isHabitStats = false
        /**
         * formTimeLog always yields the time page, whatever the position; otherwise the position
         * is compared with the enum ordinals, and any unmatched position also falls back to the
         * time page.
         */
        fun getInstance(position: Int, formTimeLog: Boolean): Fragment =
            if (formTimeLog) RecurringTimeFragment.newInstance(isHabitStats)
            else if (position == RecurringStateTubPosition.STATS.ordinal) RecurringStatsFragmentSWGW
                    .newInstance(isHabitStats)
            else if (position == RecurringStateTubPosition.RESULTS.ordinal) RecurringResultsFragment
                .newInstance(isHabitStats)
            else RecurringTimeFragment.newInstance(isHabitStats)
    }

    private var _binding: FragmentActivityRecurringStatsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = _binding!!

    private val activityStatsViewModel by activityViewModels<ActivityStatsViewModelSWGW>()
    /**
     * The tag here matches the tag passed to show() in onOptionsItemSelected.
     */
    private val displayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
        DisplayOptionsDialogFragment.newInstance()
    }

    /**
     * Day of year when the fragment was created; the timeline listener compares against it to
     * detect a new day.
     */
    private var selectedDay = Date().removeTime()?.dayOfYear
    private var viewPagerAdapter: RecurringViewPagerAdapter? = null

    /**
     * Set just before navigating to tracking history and checked on the next onViewCreated, when
     * the user comes back.
     */
    private var openTimeLogPag: Boolean = false
    private var fromTimeLogPage: Boolean = false

    private val recurringResultsViewModel: RecurringResultsViewModel by activityViewModels()
    private val recurringTimeViewModel: RecurringTimeViewModel by activityViewModels()

    override val screenEventName: String get() = "Activities_Stats"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Both flags default to false when arguments are absent.
        isHabitStats = arguments?.getBoolean("is_habit_stats", false) ?: false
        fromTimeLogPage = arguments?.getBoolean("from_time_log", false) ?: false

        activityStatsViewModel.initDisplayOptions()
        // Observes with the fragment as owner, not the view, so every option list is forwarded to
        // the dialog even while no view exists.
        activityStatsViewModel.displayOptionsLiveData.observe(this, {
            displayOptionsDialogFragment.menuItemsLiveData.value = it
        })

        if (OpenUpdatePageUtils.checkStatsPageOpenCount()) {
            getMainActivity()?.upgradeOptionsPage()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(getString(R.string.routine_tracker))
        _binding = FragmentActivityRecurringStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TimeLineController.addTimeLineListener(timeLineUpdateListener)

        // Titles are indexed by pager position, so their order must match the positions
        // getInstance maps; from the time log the list holds one entry, otherwise three.
        val arrayList = arrayListOf<String>()
        if (!fromTimeLogPage) {
            arrayList.add(getString(R.string.stats))
            arrayList.add(getString(R.string.results))
        }
        arrayList.add(getString(R.string.time))

        // With a single page there is nothing to switch between, so the tab row is hidden.
        binding.recurringStateTabLayout.visibility = if (!fromTimeLogPage)
            android.view.View.VISIBLE
        else android.view.View.GONE

        // If there is no main activity, no adapter, dialog listener or task observer is set up.
        getMainActivity()?.let { mainActivity ->
            viewPagerAdapter = RecurringViewPagerAdapter(mainActivity, arrayList.size, fromTimeLogPage)
            binding.apply {
                recurringStateViewPager.adapter = viewPagerAdapter
                TabLayoutMediator(recurringStateTabLayout, recurringStateViewPager) { tab, position ->
                    tab.text = arrayList[position]
                }.attach()
            }
            displayOptionsDialogFragment.setOnClickListener { menuItem ->
                activityStatsViewModel.menuItemClick(menuItem)
                displayOptionsDialogFragment.dismiss()
            }
            activityStatsViewModel.tracingHistoryPageSelectedTask.observe(viewLifecycleOwner, { task ->
                task?.let {
                    openTrackingHistoryPage(it)
                    // Clearing the value after navigating stops the same task from reopening
                    // history when the observer fires again on return.
                    activityStatsViewModel.tracingHistoryPageSelectedTask.value = null
                }
            })

            // Runs only on the first view creation after returning from tracking history;
            // resetting the flag keeps it to one check.
            if (openTimeLogPag) {
                recurringResultsViewModel.checkUpdateDate()
                recurringTimeViewModel.checkUpdateDate()
                openTimeLogPag = false
            }

        }
    }

    private fun openTrackingHistoryPage(task: Task) {
        // Pending occurrences in both view models are saved before leaving the page.
        recurringResultsViewModel.saveAllNewTaskOccurrence()
        recurringTimeViewModel.saveAllNewTaskOccurrence()
        openTimeLogPag = true
        navigateToFragment(
            R.id.activityRecurringStatsFragment, R.id
                .action_activityRecurringStatsFragment_to_trackingHistoryFragment, bundleOf
                ("habit_task_object_id" to task.objectId))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_stats, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.navigateUp()
            }
            R.id.display_options -> {
                displayOptionsDialogFragment.show(requireActivity().supportFragmentManager, "DisplayOptionsDialogFragment")
            }
            // The share action receives the currently selected tab index.
            R.id.share -> activityStatsViewModel.clickToPrintDialog(binding.recurringStateTabLayout.selectedTabPosition)
        }
        // Returns true for every item, so all menu clicks are treated as handled here.
        return true
    }

    override fun onDestroyView() {
        // Unregistered before the binding is cleared, so a late timeline callback is not left
        // attached to this destroyed view.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }

    // Reloads this page when the current day has changed
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val newSelectedDay = Date().removeTime()?.dayOfYear
            // Day-of-year values differ across any midnight, including a year boundary (365 or 366
            // to 1); the activity check skips navigation when detached.
            if (newSelectedDay != selectedDay && activity != null) {
                // Navigating to this destination with popUpTo inclusive replaces the current
                // entry, reloading it with the same arguments.
                navController?.navigate(R.id.activityRecurringStatsFragment, arguments,
                        NavOptions.Builder()
                            .setPopUpTo(R.id.activityRecurringStatsFragment, true).build())
                selectedDay = newSelectedDay
            }
        }
    }

}
