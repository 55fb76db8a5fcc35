/*
 * Shows a planning list in one of two modes picked by the "type" argument: 0 is the plan-my-day
 * screen and any other value is the evening routine. The type is read in onCreate and passed to a
 * fragment-scoped PlanningViewModel. That view model's dataSetLiveData fills the adapter, and item
 * clicks, edits, skips and removals are sent back to it. Swipe-menu reschedules hand the item to
 * an activity-scoped view model before navigating. A timeline listener, registered in
 * onViewCreated and removed in onDestroyView, rebuilds the screen when the calendar day changes,
 * and onPause asks the view model to update its values.
 */
package com.dorsafen.goalswizard.ui.main.today.planmyday

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentPlanMyDayBinding
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainViewModel
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.activities.reschedule.RescheduleViewModel
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import java.util.Date

class PlanMyDayFragment : BaseFragment(false) {
    private var _binding: FragmentPlanMyDayBinding? = null
    /**
     * Throws IllegalStateException outside the span from onCreateView to onDestroyView, where
     * _binding is null.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * These three are activity-scoped, so the details and reschedule screens reached from here
     * share the same instances.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val rescheduleViewModel: RescheduleViewModel by activityViewModels()
    private val planningViewModel: PlanningViewModel by viewModels()

    /**
     * Must be set from arguments before planningViewModel.initialize runs, since the adapter and
     * analytics also branch on it.
     */
    var type: Int = 0

    // if date is changed we must reopen fragment
    private var selectedDay: Int? = removeTime(Date())?.getDayOfYear()

    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val day = removeTime(Date())?.getDayOfYear()
            // Any change of day-of-year fires, including the wrap from 365 to 1 at new year.
            if (day != selectedDay) {
                // When detached, nothing happens and selectedDay stays old, so a later timeline
                // update tries again.
                if (activity != null) {
                    // Navigating to the same destination with the same arguments and popping it
                    // inclusively leaves one fresh copy on the back stack.
                    navController?.navigate(
                        R.id.planMyDayFragment,
                        arguments,
                        NavOptions.Builder()
                            .setPopUpTo(R.id.planMyDayFragment, true)
                            .build()
                    )
                    selectedDay = day
                }
            }
        }
    }

    /**
     * The elvis binds before ==, so missing arguments count as type 0 and give "Plan_My_Day".
     */
    override val screenEventName: String
        get() = if (arguments?.getInt("type") ?: 0 == 0)
            "Plan_My_Day"
        else
            "Evening_Routine"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        arguments?.apply {
            type = getInt("type", 0)
        }

        // Runs only after type is read, and title, subtitle, caption and description below depend
        // on it.
        planningViewModel.initialize(type)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setTitle(planningViewModel.title)
        setSubtitle(planningViewModel.subtitle)

        _binding = FragmentPlanMyDayBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
        if (type == 0)
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.PlanMyDayView)
        else
            AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.EveningRoutineView)

        binding.tvCaption.text = planningViewModel.caption
        binding.tvDescription.text = planningViewModel.description

        val planningAdapter = PlanningAdapter().apply {
            type = this@PlanMyDayFragment.type
            // Stable ids let RecyclerView keep item identity across setDataSet calls.
            setHasStableIds(true)
        }

        binding.rvPlanMyDay.adapter = planningAdapter
        (binding.rvPlanMyDay.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
        planningAdapter.setOnItemClickListener { planningViewModel.itemClick(it) }
        planningAdapter.setOnItemChangeListener { planningViewModel.itemChange(it) }
        planningAdapter.setOnAddActivityClickListener {
            // The details screen receives a new Task dated today with the time removed, set in the
            // shared view model before navigating.
            activityDetailsViewModel.setTask(Task().apply {
                targetDate = removeTime(Date())
            })
            navigateToFragment(R.id.planMyDayFragment, R.id.action_planMyDayFragment_to_activityDetailsFragment)
        }

        val recyclerViewSwipeMenu = RecyclerViewSwipeMenu(requireContext(), binding.rvPlanMyDay).also {
            val itemTouchHelper = ItemTouchHelper(it)
            itemTouchHelper.attachToRecyclerView(binding.rvPlanMyDay)
        }

        // Only ACTION_DOWN touches reach the swipe menu, and all other actions are ignored.
        mainViewModel.onTouchLiveData.observe(viewLifecycleOwner) { event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                recyclerViewSwipeMenu.onActionDown(event)
            }
        }

        // i is a list position, which planningViewModel resolves to its own item.
        recyclerViewSwipeMenu.setOnClickListener { menuItem: MenuItem, i: Int ->
            binding.rvPlanMyDay.invalidateItemDecorations()
            when (menuItem.itemId) {
                R.id.reschedule -> {
                    // Items that are neither Task nor TaskOccurrence post nothing, yet navigation
                    // to reschedule still happens.
                    when (val item = planningViewModel.getObject(i)) {
                        is Task -> rescheduleViewModel.taskLiveData.postValue(item)
                        is TaskOccurrence -> rescheduleViewModel.occurrenceLiveData.postValue(item)
                    }
                    navigateToFragment(R.id.planMyDayFragment, R.id.action_planMyDayFragment_to_rescheduleFragment)
                }
                R.id.skip -> planningViewModel.skip(i)
                R.id.delete -> planningViewModel.remove(i)
            }
        }

        // Null data is ignored, so the adapter keeps its previous list.
        planningViewModel.dataSetLiveData.observe(viewLifecycleOwner) { data ->
            data?.let {
                planningAdapter.setDataSet(it)
            }
        }
    }

    override fun onPause() {
        // Called before super on every pause, including when navigating to details, reschedule or
        // today.
        planningViewModel.updateValues()
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.plan_my_day, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> navController?.popBackStack()
            R.id.done -> navigateToFragment(R.id.planMyDayFragment, R.id.action_planMyDayFragment_to_todayFragment)
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    override fun onDestroyView() {
        // Unregistering here stops the controller from navigating from a fragment whose view is
        // gone. The binding is cleared afterwards.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }

}
