/*
 * The view models come from activityViewModels, so this page shares them with the activity and its
 * other pages. In onCreate the shared task LiveData is added as the source of the recurring stats.
 * Each display option change then sets the adapter's view type and the on-hold and completed
 * filters, and every new data set goes to RecurringStatsAdapter. Tapping a day opens the tooltip,
 * and the item picked in it marks the occurrence.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.pw.recurring

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentRecurringStatsBinding
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityStatsViewModel
import com.dorsafen.goalswizard.ui.main.activities.stats.statstooltips.StatsTooltipDialogFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.stats.RecurringStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface

/**
 * The recurring page of the PW stats: per routine (or habit, with is_habit_stats) its week, month
 * or year of results, as the display option picks. The per-task stats come from the same view
 * model as the tracker's stats tab; a tapped day opens the tooltip that marks it.
 */
class RecurringStatsFragment : Fragment(), SocialShareInterface {

    private var _binding: FragmentRecurringStatsBinding? = null
    /**
     * The binding is only valid from onCreateView until onDestroyView; reading it outside that
     * span throws.
     */
    private val binding get() = _binding!!

    private val activityStatsViewModel: ActivityStatsViewModel by activityViewModels()
    private val recurringStatsViewModel: RecurringStatsViewModelSWGW by activityViewModels()
    /**
     * One tooltip dialog per fragment, prepared again and reused for every tap.
     */
    private val statsTooltipDialogFragment = StatsTooltipDialogFragment.newInstance()
    private var isHabit = false

    companion object {
        fun newInstance(habitStats: Boolean) = RecurringStatsFragment().apply {
            // The same key is read back in onCreate.
            arguments = Bundle().apply { putBoolean("is_habit_stats", habitStats) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the page shows routines.
        isHabit = arguments?.getBoolean("is_habit_stats", false) ?: false
        // This runs in onCreate, before any view exists, so the data is on its way by the time the
        // observers in onViewCreated attach.
        recurringStatsViewModel.addTaskSource(activityStatsViewModel.taskLiveData, isHabit)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentRecurringStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The scroll view takes no part in nested scrolling with its parent.
        binding.nestedScroll.isNestedScrollingEnabled = false
        val adapter = RecurringStatsAdapter()
        binding.rvRecurringStats.adapter = adapter

        activityStatsViewModel.selectedDisplayOption.observe(viewLifecycleOwner) {
            // The option's id doubles as the adapter's view type.
            adapter.setViewType(it.id.toInt())
            // The include flags are not observed on their own: they are read only when the display
            // option changes.
            recurringStatsViewModel.setOnHoldInclude(activityStatsViewModel.onHoldRoutines)
            recurringStatsViewModel.setCompletedInclude(activityStatsViewModel.completedRoutines)
        }
        recurringStatsViewModel.dataSetLiveData.observe(viewLifecycleOwner) {
            adapter.setDataSet(it)
        }
        // A tap gives the task, the date and where to show the tooltip; the menu is prepared for
        // that task and date before the dialog is shown.
        adapter.setOnClickListener { task, date, x, y, bitmap ->
            recurringStatsViewModel.prepareTooltipMenu(statsTooltipDialogFragment, task, date)
            statsTooltipDialogFragment.show(requireActivity().supportFragmentManager, "StatsTooltipDialogFragment", x, y, bitmap)
        }
        statsTooltipDialogFragment.setOnClickListener { any, menuItem ->
            val isParent = statsTooltipDialogFragment.objectParent != null
            // Any other menu item is ignored.
            when (menuItem.itemId) {
                R.id.completed -> recurringStatsViewModel.setCompleted(any, isParent)
                R.id.missed -> recurringStatsViewModel.setMissed(any, isParent)
                R.id.skipped -> recurringStatsViewModel.setSkipped(any, isParent)
                R.id.unSkip -> recurringStatsViewModel.setUnSkipped(any, isParent)
            }
        }
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // The list view is what gets shared or printed.
        callback.onResult(binding.rvRecurringStats)
    }

    override fun socialShareMessageSubject(): String =
        if (isHabit) getString(R.string.habits_stats) else getString(R.string.routines_stats)

    /**
     * Only the subject carries text; the body is empty.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String = ""
}
