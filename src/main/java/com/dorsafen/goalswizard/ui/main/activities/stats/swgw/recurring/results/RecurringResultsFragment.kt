/*
 * Shows results for recurring tasks over a chosen period (last week, month or year) in a list that
 * is fed by two view models scoped to the host activity. In onViewCreated the fragment reads the
 * habit flag from its arguments and initializes the results view model. It then observes the
 * shared stats view model for the subtitle, print requests and filter changes, and observes the
 * results data source to fill the adapter. Each period button goes through setRVSelectedItem,
 * which restyles the buttons, updates the shared subtitle and switches the results view model's
 * period. The fragment also acts as the share source, handing over the list view and a subject
 * line.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.results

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
import com.dorsafen.goalswizard.databinding.FragmentRecurringResultsBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.TargetClickListener
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.ActivityStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.LastPeriod
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.RecurringStateTubPosition
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.wizard.database.models.Task

class RecurringResultsFragment :
    BaseFragment(false),
    SocialShareInterface {
    /**
     * Activity-scoped, so the subtitle, print clicks and the tapped task are shared with the host
     * and with sibling fragments.
     */
    private val activityStatsViewModel: ActivityStatsViewModelSWGW by activityViewModels()
    private val recurringResultsViewModel: RecurringResultsViewModel by activityViewModels()
    private var _binding: FragmentRecurringResultsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView. Every observer uses viewLifecycleOwner,
     * so none fires after _binding is cleared.
     */
    private val binding get() = _binding!!
    private var isHabit: Boolean = false
    private var recurringResultsAdapter: RecurringResultsAdapter? = null
    /**
     * These four style fields are filled in onViewCreated before the first setRVSelectedItem call.
     * Otherwise color 0 and null backgrounds would be applied.
     */
    private var unselectedColor: Int = 0
    private var selectedColor: Int = 0
    private var unselectedBackground: Drawable? = null
    private var selectedBackground: Drawable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentRecurringResultsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Falls back to false when there are no arguments or the key is missing, for example when
        // the fragment is built without newInstance.
        isHabit = arguments?.getBoolean("is_habit_stats", false) ?: false
        recurringResultsViewModel.initialize(isHabit)

        // Sets subtitle index 0 before observing. The call at the end of onViewCreated sets it
        // again from the LAST_WEEK ordinal.
        activityStatsViewModel.setSubTitle(0)
        activityStatsViewModel.setSubTitle.observe(viewLifecycleOwner) {
            setSubtitle(it)
        }
        activityStatsViewModel.clickToPrint.observe(viewLifecycleOwner) {
            // clickToPrint carries a tab index, and this fragment opens the share dialog only when
            // that index equals the RESULTS ordinal.
            if (it == RecurringStateTubPosition.RESULTS.ordinal)
                SendPrintDialog.checkType(requireActivity(), this, SendPrintTypes.OnlyImage)
        }
        // The emitted value is ignored. Each change pushes the current filter flags from the stats
        // view model into the results view model.
        activityStatsViewModel.selectedDisplayOption.observe(viewLifecycleOwner) {
            //filters
            recurringResultsViewModel.setOnHoldInclude(activityStatsViewModel.onHoldRoutines)
            recurringResultsViewModel.setCompletedInclude(activityStatsViewModel.completedRoutines)
        }
        recurringResultsAdapter = RecurringResultsAdapter(object : TargetClickListener {
            override fun onTargetClick(task: Task) {
                // Publishes the tapped task through shared LiveData instead of navigating from
                // here.
                activityStatsViewModel.tracingHistoryPageSelectedTask.value = task
            }
        })
        // Hides the progress bar on the first emission and reattaches the adapter each time new
        // data arrives.
        recurringResultsViewModel.dataSource.observe(viewLifecycleOwner) { pair ->
            binding.recurringResultProgressBar.visibility = View.GONE
            recurringResultsAdapter?.setData(pair)
            binding.recurringResultsRecyclerView.adapter = recurringResultsAdapter
        }

        unselectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_unselected_text_color)
        selectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_selected_text_color)
        unselectedBackground =
            ContextCompat.getDrawable(requireContext(), R.drawable.recurring_stats_period_unselected_shape)
        selectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.tracking_history_period_selected_shape)
        // SRC_IN tints the selected shape with the active day color while keeping the shape's own
        // outline.
        selectedBackground?.setColorFilter(
            ContextCompat.getColor(requireContext(), ApplicationUtil.color.daysViewActiveDayColor),
            PorterDuff.Mode.SRC_IN
        )
        binding.recurringResultsLastWeek.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)
        }
        binding.recurringResultsLastMonth.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_MONTH.ordinal)
        }
        binding.recurringResultsLastYear.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_YEAR.ordinal)
        }

        // Last week is the default selection, so the styles, subtitle and data period all start
        // there.
        setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)
    }


    /**
     * position is a LastPeriod ordinal. The buttons are restyled first, then the subtitle changes,
     * and only then does the results view model switch period.
     */
    private fun setRVSelectedItem(position: Int) {
        setBackgroundAndTextColor(position)
        activityStatsViewModel.setSubTitle(position)
        recurringResultsViewModel.setTub(position)
    }

    /**
     * Exactly one button gets the selected text color and background. For example, LAST_MONTH
     * makes the month button selected and the week and year buttons unselected. A position that
     * matches no ordinal leaves the styles as they are.
     */
    private fun setBackgroundAndTextColor(position: Int) {
        if (position == LastPeriod.LAST_WEEK.ordinal) {

            binding.recurringResultsLastWeek.setTextColor(selectedColor)
            binding.recurringResultsLastMonth.setTextColor(unselectedColor)
            binding.recurringResultsLastYear.setTextColor(unselectedColor)

            binding.recurringResultsLastWeek.background = selectedBackground
            binding.recurringResultsLastMonth.background = unselectedBackground
            binding.recurringResultsLastYear.background = unselectedBackground

        } else if (position == LastPeriod.LAST_MONTH.ordinal) {
            binding.recurringResultsLastWeek.setTextColor(unselectedColor)
            binding.recurringResultsLastMonth.setTextColor(selectedColor)
            binding.recurringResultsLastYear.setTextColor(unselectedColor)

            binding.recurringResultsLastWeek.background = unselectedBackground
            binding.recurringResultsLastMonth.background = selectedBackground
            binding.recurringResultsLastYear.background = unselectedBackground

        } else if (position == LastPeriod.LAST_YEAR.ordinal) {
            binding.recurringResultsLastWeek.setTextColor(unselectedColor)
            binding.recurringResultsLastMonth.setTextColor(unselectedColor)
            binding.recurringResultsLastYear.setTextColor(selectedColor)

            binding.recurringResultsLastWeek.background = unselectedBackground
            binding.recurringResultsLastMonth.background = unselectedBackground
            binding.recurringResultsLastYear.background = selectedBackground
        }
    }

    /**
     * Supplies the list view to the share manager, which captures it for the image-only share
     * started by the print observer.
     */
    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        callback.onResult(binding.recurringResultsRecyclerView)
    }

    override fun socialShareMessageSubject(): String {
        // The subject follows the flag read from the arguments: habit stats or routine stats.
        return if (isHabit) getString(R.string.habits_stats) else getString(R.string.routines_stats)
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        // Returns an empty body whatever the value of isHTML.
        return ""
    }

    companion object {
        /**
         * The key here must match the one read in onViewCreated, or isHabit silently falls back to
         * false.
         */
        fun newInstance(habitStats: Boolean) = RecurringResultsFragment().apply {
            arguments = Bundle().apply {
                putBoolean("is_habit_stats", habitStats)
            }
        }
    }
}
