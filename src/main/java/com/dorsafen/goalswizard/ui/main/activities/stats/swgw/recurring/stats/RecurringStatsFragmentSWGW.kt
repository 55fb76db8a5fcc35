/*
 * Shows statistics for recurring tasks, either habits or routines. The screen has a week, month or
 * year selector, an overall progress readout and a task list whose cells open a tooltip menu for
 * changing an occurrence's status. Two activity-scoped view models share the state: the stats
 * model supplies tasks, the subtitle, print requests and display options, and the recurring model
 * turns them into progress values and list data. onCreate reads the habit flag and attaches the
 * task source before any view exists. onViewCreated wires observers, the selector, the adapter and
 * the tooltip, and onDestroyView detaches the adapter before dropping the binding.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.stats

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentRecurringStatsSwGwBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.activities.stats.statstooltips.StatsTooltipDialogFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.ActivityStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.LastPeriod
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.RecurringStateTubPosition
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * Also acts as the share source for printing, through the SocialShareInterface overrides at the
 * end of the class.
 */
class RecurringStatsFragmentSWGW: BaseFragment(false), SocialShareInterface {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the view binding exists only while the
     * view does.
     */
    private var _binding: FragmentRecurringStatsSwGwBinding? = null

    /**
     * The !! throws if this is read before onCreateView or after onDestroyView, so callbacks that
     * can outlive the view must not touch it.
     */
    private val binding get() = _binding!!

    /**
     * Both models are scoped to the host activity, so other fragments of that activity see the
     * same instances and their state outlives this fragment.
     */
    private val activityStatsViewModel: ActivityStatsViewModelSWGW by activityViewModels()
    private val recurringStatsViewModel: RecurringStatsViewModelSWGW by activityViewModels()

    /**
     * Nullable because onDestroyView clears it, which is why every later use goes through ?.
     */
    private var recurringStatsAdapter: RecurringStatsAdapterSWGW? = null

    /**
     * Built once per fragment instance and reused for every cell tap; its click listener is
     * attached in onViewCreated.
     */
    private val statsTooltipDialogFragment = StatsTooltipDialogFragment.newInstance()

    private var isHabit = false

    /**
     * These four fields are filled in onViewCreated before the first setRVSelectedItem call, which
     * reads them.
     */
    private var unselectedColor = 0
    private var selectedColor = 0
    private var unselectedBackground: Drawable? = null
    private var selectedBackground: Drawable? = null

    companion object {
        fun newInstance(habitStats: Boolean): RecurringStatsFragmentSWGW {
            return RecurringStatsFragmentSWGW().apply {
                // The flag travels in the arguments Bundle, which Android restores when it
                // recreates the fragment, so isHabit survives recreation.
                arguments = Bundle().apply {
                    putBoolean("is_habit_stats", habitStats)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there are no arguments, isHabit stays false and the fragment shows routine stats.
        arguments?.let {
            isHabit = it.getBoolean("is_habit_stats", false)
        }
        // Runs in onCreate rather than with the view, so the recurring model gets its tasks before
        // any observer in onViewCreated subscribes.
        recurringStatsViewModel.addTaskSource(activityStatsViewModel.taskLiveData, isHabit)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentRecurringStatsSwGwBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        // The binding is still non-null here; clearing the RecyclerView adapter first drops its
        // hold on the adapter before the view goes away.
        binding.recurringStatsRecyclerView.adapter = null
        recurringStatsAdapter = null
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Sets the subtitle to index 0; the default selection at the setRVSelectedItem call below
        // then sets it again from the chosen period.
        activityStatsViewModel.setSubTitle(0)
        activityStatsViewModel.setSubTitle.observe(viewLifecycleOwner) {
            setSubtitle(it)
        }
        activityStatsViewModel.clickToPrint.observe(viewLifecycleOwner) {
            // Acts only on print requests aimed at the STATS tab position, so a request for
            // another tab does not open the dialog here.
            if (it == RecurringStateTubPosition.STATS.ordinal) {
                SendPrintDialog.checkType(requireActivity(), this, SendPrintTypes.OnlyImage)
            }
        }

        // The overall performance block is shown only when ApplicationUtil.isGoalsWizard() returns
        // true; otherwise it is GONE and takes no space.
        binding.overallPerformanceContainer.visibility =
            if (ApplicationUtil.isGoalsWizard()) View.VISIBLE else View.GONE

        recurringStatsViewModel.totalProgressLabelLiveData.observe(viewLifecycleOwner) {
            binding.tvPercent.text = it
        }
        recurringStatsViewModel.totalProgressLiveData.observe(viewLifecycleOwner) {
            binding.progress.progress = it
        }

        unselectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_unselected_text_color)
        selectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_selected_text_color)

        unselectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.recurring_stats_period_unselected_shape)
        // SRC_IN repaints the selected shape with the active-day color while keeping the shape's
        // own alpha outline.
        selectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.tracking_history_period_selected_shape)?.also {
            it.setColorFilter(ContextCompat.getColor(requireContext(), ApplicationUtil.color.daysViewActiveDayColor()), PorterDuff.Mode.SRC_IN)
        }

        binding.recurringStatsLastWeek.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)
        }
        binding.recurringStatsLastMonth.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_MONTH.ordinal)
        }
        binding.recurringStatsLastYear.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_YEAR.ordinal)
        }
        // Default selection is last week. The adapter is created after this call, so at this point
        // only the colors, subtitle and view model type are applied.
        setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)

        binding.nestedScroll.isNestedScrollingEnabled = false

        recurringStatsAdapter = RecurringStatsAdapterSWGW(object : TargetClickListener {
            override fun onTargetClick(task: Task) {
                // Publishes the tapped task to the stats model only when checkTaskOccurrence
                // returns true; otherwise the tap does nothing.
                if (recurringStatsViewModel.checkTaskOccurrence(task)) {
                    activityStatsViewModel.tracingHistoryPageSelectedTask.value = task
                }
            }
        })

        binding.recurringStatsRecyclerView.adapter = recurringStatsAdapter

        activityStatsViewModel.selectedDisplayOption.observe(viewLifecycleOwner) {
            // Each change of display option re-reads both include flags from the stats model and
            // pushes them into the recurring model.
            recurringStatsViewModel.setOnHoldInclude(activityStatsViewModel.onHoldRoutines)
            recurringStatsViewModel.setCompletedInclude(activityStatsViewModel.completedRoutines)
        }

        recurringStatsViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            // The loading spinner hides on the first data delivery and stays hidden for later
            // updates.
            binding.recurringStatsProgressBar.visibility = View.GONE
            recurringStatsAdapter?.setDataSet(it)
        }
        recurringStatsAdapter?.setOnClickListener { task, date, tooltipX, tooltipY, arrowIconPlace ->
            recurringStatsViewModel.prepareTooltipMenu(statsTooltipDialogFragment, task, date)
            statsTooltipDialogFragment.show(
                requireActivity().supportFragmentManager,
                "StatsTooltipDialogFragment",
                tooltipX, tooltipY, arrowIconPlace
            )
        }
        // any is the object the tooltip was prepared with. Each action passes whether the tooltip
        // holds an objectParent, and unknown menu ids are ignored.
        statsTooltipDialogFragment.setOnClickListener { any, menuItem ->
            when (menuItem.itemId) {
                R.id.completed -> {
                    recurringStatsViewModel.setCompleted(
                        any,
                        statsTooltipDialogFragment.objectParent != null
                    )
                }
                R.id.missed -> {
                    recurringStatsViewModel.setMissed(
                        any,
                        statsTooltipDialogFragment.objectParent != null
                    )
                }
                R.id.skipped -> {
                    recurringStatsViewModel.setSkipped(
                        any,
                        statsTooltipDialogFragment.objectParent != null
                    )
                }
                R.id.unSkip -> {
                    recurringStatsViewModel.setUnSkipped(
                        any,
                        statsTooltipDialogFragment.objectParent != null
                    )
                }
            }
        }
    }

    /**
     * Updates the button styling and view model type, then the subtitle, then the adapter's view
     * type if an adapter exists.
     */
    private fun setRVSelectedItem(position: Int) {
        setBackgroundAndTextColor(position)
        activityStatsViewModel.setSubTitle(position)
        recurringStatsAdapter?.setViewType(position)
    }

    /**
     * Only the button whose ordinal matches gets the selected color and background. A position
     * matching none leaves the buttons as they were but still reaches setType.
     */
    private fun setBackgroundAndTextColor(position: Int) {
        if (position == LastPeriod.LAST_WEEK.ordinal) {
            binding.recurringStatsLastWeek.setTextColor(selectedColor)
            binding.recurringStatsLastMonth.setTextColor(unselectedColor)
            binding.recurringStatsLastYear.setTextColor(unselectedColor)

            binding.recurringStatsLastWeek.background = selectedBackground
            binding.recurringStatsLastMonth.background = unselectedBackground
            binding.recurringStatsLastYear.background = unselectedBackground

        } else if (position == LastPeriod.LAST_MONTH.ordinal) {
            binding.recurringStatsLastWeek.setTextColor(unselectedColor)
            binding.recurringStatsLastMonth.setTextColor(selectedColor)
            binding.recurringStatsLastYear.setTextColor(unselectedColor)

            binding.recurringStatsLastWeek.background = unselectedBackground
            binding.recurringStatsLastMonth.background = selectedBackground
            binding.recurringStatsLastYear.background = unselectedBackground

        } else if (position == LastPeriod.LAST_YEAR.ordinal) {
            binding.recurringStatsLastWeek.setTextColor(unselectedColor)
            binding.recurringStatsLastMonth.setTextColor(unselectedColor)
            binding.recurringStatsLastYear.setTextColor(selectedColor)

            binding.recurringStatsLastWeek.background = unselectedBackground
            binding.recurringStatsLastMonth.background = unselectedBackground
            binding.recurringStatsLastYear.background = selectedBackground
        }
        recurringStatsViewModel.setType(position)
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // Only the task list view is handed over for the image, not the progress header above it.
        callback.onResult(binding.recurringStatsRecyclerView)
    }

    override fun socialShareMessageSubject(): String {
        // The subject follows the isHabit flag from the arguments: habit stats or routine stats.
        return if (isHabit) getString(R.string.habits_stats) else getString(R.string.routines_stats)
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        // Returns an empty body whether or not HTML is requested.
        return ""
    }
}
