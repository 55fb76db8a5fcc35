/*
 * Shows a habit's tracking history as a pager and routes events from the shared
 * TrackingHistoryViewModel to the timekeeper and habit-tracking models. onCreate reads the
 * navigation arguments and initializes that model before any view exists. onViewCreated then
 * observes three LiveData streams: the page count (which builds the adapter), a request to open
 * the timekeeper, and an edited occurrence to pass on to TrackHabitViewModel. Leaving for the
 * timekeeper drops the adapter and sets a flag, so the view created on return reloads the time log
 * and builds a fresh pager.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentHistoryTrackingBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit.TrackHabitViewModel
import com.dorsafen.goalswizard.ui.main.today.timekeeper.TimekeeperViewModel
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class TrackingHistoryFragment : BaseFragment(false) {

    /**
     * All three models are scoped to the activity, so their state is shared with other fragments
     * and outlives this fragment's view.
     */
    private val trackingHistoryViewModel: TrackingHistoryViewModel by activityViewModels()
    private val trackHabitViewModel: TrackHabitViewModel by activityViewModels()
    private val timekeeperViewModel: TimekeeperViewModel by activityViewModels()
    /**
     * Zero means no id argument was passed; onDetach relies on this to decide whether to clear the
     * shared model.
     */
    private var taskObjectId: Long = 0
    private var fromTimekeeper: Boolean = false
    private var fromTimeLog: Boolean = false

    private var _binding: FragmentHistoryTrackingBinding? = null
    private val binding get() = _binding!!

    private var viewPagerAdapter: TrackingHistoryViewPagerAdapter? = null
    /**
     * Set in openTimekeeperPage and consumed once in the next onViewCreated.
     */
    private var openTimeLogPag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Missing arguments fall back to 0 and false rather than failing.
        taskObjectId = arguments?.getLong("habit_task_object_id") ?: 0L
        fromTimekeeper = arguments?.getBoolean("from_timekeeper") ?: false
        fromTimeLog = arguments?.getBoolean("from_time_log") ?: false
        trackingHistoryViewModel.initialize(taskObjectId, fromTimeLog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.tracking_history))
        _binding = FragmentHistoryTrackingBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.springDotsIndicator.visibility = View.GONE

        // Returning from the timekeeper: reload the time log tasks
        if (openTimeLogPag) {
            trackingHistoryViewModel.updateTimeLogTasks()
            openTimeLogPag = false
        }

        // The adapter is built only while it is null, so repeated emissions keep the existing
        // pager. A null page count is ignored.
        trackingHistoryViewModel.setTrackingHistoryPager.observe(viewLifecycleOwner) { maxPages ->
            if (viewPagerAdapter == null && maxPages != null) {
                getMainActivity()?.let {
                    viewPagerAdapter = TrackingHistoryViewPagerAdapter(
                        it, maxPages, fromTimekeeper
                    )
                    binding.trackingHistoryViewPager.adapter = viewPagerAdapter
                    binding.springDotsIndicator.setViewPager2(binding.trackingHistoryViewPager)

                    // Page dots are shown only for fewer than 11 pages
                    binding.springDotsIndicator.visibility =
                        if (maxPages < 11)
                            View.VISIBLE else View.GONE
                }
            }
        }

        trackingHistoryViewModel.openTimekeeperPage.observe(viewLifecycleOwner) { taskOccurrence ->
            if (taskOccurrence != null) {
                openTimekeeperPage(taskOccurrence)
                // Resetting the value to null after handling means a re-attached observer does not
                // reopen the timekeeper for the same occurrence.
                trackingHistoryViewModel.openTimekeeperPage.value = null
            }
        }

        trackingHistoryViewModel.updateTaskOccurrenceFromTrackHistory
            .observe(viewLifecycleOwner) { taskOccurrence ->
                if (taskOccurrence != null) {
                    trackHabitViewModel.updateSavedOccurrence(taskOccurrence)
                    // Cleared for the same reason, so the saved occurrence is pushed only once.
                    trackingHistoryViewModel.updateTaskOccurrenceFromTrackHistory.value = null
                }
            }
    }

    private fun openTimekeeperPage(taskOccurrence: TaskOccurrence) {
        // Clearing the adapter lets the next page-count emission build a new pager for the
        // recreated view.
        viewPagerAdapter = null
        openTimeLogPag = true
        // The occurrence is handed to the timekeeper model before navigating, so the timekeeper
        // screen has it when it opens.
        timekeeperViewModel.prepareTimeKeeper(taskOccurrence)
        navigateToFragment(
            R.id.tracking_history,
            R.id.trackingHistory_to_timeKeeperFragment,
            bundleOf("from_tracking_history" to true)
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
        }
        // Returns true for every item, so every menu selection is treated as handled here.
        return true
    }

    override fun onDetach() {
        // Cleanup runs only when a real id was passed. With id 0, the shared model's data is left
        // as it is.
        if (taskObjectId != 0L) {
            trackingHistoryViewModel.cleanData()
            trackingHistoryViewModel.cleanLiveData()
        }
        super.onDetach()
    }

}
