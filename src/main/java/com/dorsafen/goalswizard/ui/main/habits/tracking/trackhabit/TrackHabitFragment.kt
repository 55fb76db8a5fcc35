/*
 * Loads one habit's occurrences for one day before any view exists and hands them to the
 * activity-scoped TrackHabitViewModel, then shows one pager page per occurrence. onCreate has to
 * run first, because onViewCreated reads pageCount once and that fixes the adapter's item count.
 * The view model is shared with the pages, which ask for the tracking history through
 * openTrackingHistoryPage. The fragment clears that event before navigating.
 */
package com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit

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
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentTrackHabitBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date
import kotlinx.coroutines.runBlocking

/**
 * Track habit: the pages (TrackHabitPagerFragment) of the habit Today opened ("task_object_id"),
 * on the day of the tapped occurrence ("task_occurrence_selected_date", epoch ms; today without
 * it). A daily routine gives a page per sub-routine occurrence of that day.
 */
class TrackHabitFragment : BaseFragment(false) {

    private var _binding: FragmentTrackHabitBinding? = null
    private val binding get() = _binding!!
    private val trackHabitViewModel: TrackHabitViewModel by activityViewModels()
    private var taskObjectId: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Without the argument the id falls back to 0. If no task carries that id, there is
        // nothing to track and the pager stays empty.
        taskObjectId = arguments?.getLong("task_object_id") ?: 0L
        // get with a safe cast is used instead of getLong, because getLong would give 0 for a
        // missing key, and that 0 would become the epoch instead of today.
        val time = arguments?.get("task_occurrence_selected_date") as? Long
        val date = (if (time != null) Date(time) else Date()).removeTime()
        // runBlocking holds the calling thread until both loads finish, so the data is in the view
        // model before onViewCreated reads pageCount.
        val occurrences = runBlocking {
            val tasks = Task.get().await()
            // Every task is handed the full task list as activitySubRoutines before subRoutines is
            // read below.
            tasks.forEach { it.activitySubRoutines = tasks }
            val task = tasks.firstOrNull { it.objectId == taskObjectId }
            // A daily routine is tracked through its sub-routines rather than itself. Any other
            // habit is tracked alone.
            val tracked = if (task == null) emptyList() else if (task.isDailyRoutine) task.subRoutines else listOf(task)
            tracked.occurrencesWithRecurringActivities(TaskOccurrence.get().await(), date)
        }
        // setData also fires the set* events, so pages that are already observing read the new
        // data.
        trackHabitViewModel.setData(occurrences, date)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        setTitle(getString(R.string.track_habit))
        _binding = FragmentTrackHabitBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read only once, so a later setData does not change the adapter's item count.
        val pages = trackHabitViewModel.pageCount
        binding.trackHabitViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = pages
            // Each page gets only its position and reads everything else from the shared view
            // model.
            override fun createFragment(position: Int): Fragment = TrackHabitPagerFragment.newInstance(position)
        }
        trackHabitViewModel.openTrackingHistoryPage.observe(viewLifecycleOwner) {
            if (it != null) {
                // Cleared before navigating, so the value left in the LiveData does not navigate
                // again when the observer is attached again on coming back.
                trackHabitViewModel.openTrackingHistoryPage.value = null
                navigateToFragment(
                    R.id.trackHabitFragment, R.id.tracking_history,
                    bundleOf("habit_task_object_id" to taskObjectId)
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.back) {
            navController?.popBackStack()
        }
        // Every menu item is reported as handled, not only back.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, binding throws, so nothing may touch the views once the view is destroyed.
        _binding = null
    }
}
