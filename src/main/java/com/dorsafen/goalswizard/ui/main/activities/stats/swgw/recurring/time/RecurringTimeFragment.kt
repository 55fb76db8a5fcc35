/*
 * Shows the time statistics for recurring items as a list, with three toggles for last week, last
 * month and last year, and lets the list be shared as an image. Both view models are scoped to the
 * activity, so their state is shared with the host and with sibling fragments. onViewCreated reads
 * the habit flag, initializes the time view model, wires the observers and the click listeners,
 * and then selects last week. Every toggle click goes through setRVSelectedItem, which restyles
 * the buttons, updates the shared subtitle and passes the period index to setTub. The share
 * callbacks return the recycler view and a subject chosen by the habit flag.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.recurring.time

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
import com.dorsafen.goalswizard.databinding.FragmentRecurringTimeBinding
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

class RecurringTimeFragment : BaseFragment(false), SocialShareInterface {

    companion object {
        /**
         * The flag is stored under "is_habit_stats", the same key onViewCreated reads. Because it
         * lives in the fragment arguments, it is still there after the fragment is recreated.
         */
        fun newInstance(habitStats: Boolean): RecurringTimeFragment {
            return RecurringTimeFragment().apply {
                arguments = Bundle().apply { putBoolean("is_habit_stats", habitStats) }
            }
        }
    }

    /**
     * Valid only between onCreateView and onDestroyView. Reading it outside that window throws, so
     * observers are tied to viewLifecycleOwner.
     */
    private val binding get() = _binding!!
    private var _binding: FragmentRecurringTimeBinding? = null
    private val activityStatsViewModel: ActivityStatsViewModelSWGW by activityViewModels()
    private val recurringTimeViewModel: RecurringTimeViewModel by activityViewModels()

    private var recurringTimeAdapter: RecurringTimeAdapter? = null

    /**
     * These are loaded in onViewCreated before the first setRVSelectedItem call, and
     * setBackgroundAndTextColor relies on that order.
     */
    private var unselectedColor = 0
    private var selectedColor = 0
    private var unselectedBackground: Drawable? = null
    private var selectedBackground: Drawable? = null
    private var isHabit: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = FragmentRecurringTimeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here stops the fragment from holding destroyed views while the
        // fragment itself stays alive.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When arguments or the key are missing, the screen falls back to routine stats.
        isHabit = arguments?.getBoolean("is_habit_stats") ?: false

        // The time view model is initialized before any of its LiveData is observed or its setters
        // are called.
        recurringTimeViewModel.initialize(isHabit)
        activityStatsViewModel.setSubTitle(0)

        activityStatsViewModel.setSubTitle.observe(viewLifecycleOwner) { setSubtitle(it) }
        activityStatsViewModel.clickToPrint.observe(viewLifecycleOwner) {
            // clickToPrint carries a tab index, and only the TIME tab's index opens the image-only
            // share dialog. Print requests for other tabs are ignored here.
            if (it == RecurringStateTubPosition.TIME.ordinal)
                SendPrintDialog.checkType(requireActivity(), this, SendPrintTypes.OnlyImage)
        }

        activityStatsViewModel.selectedDisplayOption.observe(viewLifecycleOwner) {
            // The emitted option itself is not used. On each change, the current on-hold and
            // completed flags are read back from the stats view model and passed on.
            recurringTimeViewModel.setOnHoldInclude(activityStatsViewModel.onHoldRoutines)
            recurringTimeViewModel.setCompletedInclude(activityStatsViewModel.completedRoutines)
        }

        recurringTimeAdapter = RecurringTimeAdapter(object : TargetClickListener {
            override fun onTargetClick(task: Task) {
                // Tapping a target publishes its task to the shared view model for the
                // tracing-history page.
                activityStatsViewModel.tracingHistoryPageSelectedTask.value = task
            }
        })

        // Each emission hides the progress bar, replaces the adapter data and assigns the adapter
        // again.
        recurringTimeViewModel.dataSource.observe(viewLifecycleOwner) {
            binding.recurringTimeProgressBar.visibility = View.GONE
            recurringTimeAdapter?.setData(it)
            binding.recurringTimeRecyclerView.adapter = recurringTimeAdapter
        }

        unselectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_unselected_text_color)
        selectedColor = ContextCompat.getColor(requireContext(), R.color.track_habit_selected_text_color)
        unselectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.recurring_stats_period_unselected_shape)
        selectedBackground = ContextCompat.getDrawable(requireContext(), R.drawable.tracking_history_period_selected_shape)
        // SRC_IN keeps the shape's alpha but paints it in the active-day colour, so only the
        // selected toggle gets the accent.
        selectedBackground?.setColorFilter(
            ContextCompat.getColor(requireContext(), ApplicationUtil.color.daysViewActiveDayColor()),
            PorterDuff.Mode.SRC_IN
        )

        binding.recurringTimeLastWeek.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)
        }

        binding.recurringTimeLastMonth.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_MONTH.ordinal)
        }

        binding.recurringTimeLastYear.setOnClickListener {
            setRVSelectedItem(LastPeriod.LAST_YEAR.ordinal)
        }

        // Last week is selected by default. This runs last so that the colours and drawables above
        // are already set.
        setRVSelectedItem(LastPeriod.LAST_WEEK.ordinal)
    }

    private fun setRVSelectedItem(position: Int) {
        setBackgroundAndTextColor(position)
        activityStatsViewModel.setSubTitle(position)
        recurringTimeViewModel.setTub(position)
    }

    private fun setBackgroundAndTextColor(position: Int) {
        // Exactly one toggle is given the selected colour and background; for example,
        // LAST_MONTH's ordinal highlights only the middle button. A position that matches none of
        // the three leaves the styling unchanged.
        if (position == LastPeriod.LAST_WEEK.ordinal) {
            binding.recurringTimeLastWeek.setTextColor(selectedColor)
            binding.recurringTimeLastMonth.setTextColor(unselectedColor)
            binding.recurringTimeLastYear.setTextColor(unselectedColor)

            binding.recurringTimeLastWeek.background = selectedBackground
            binding.recurringTimeLastMonth.background = unselectedBackground
            binding.recurringTimeLastYear.background = unselectedBackground
        } else if (position == LastPeriod.LAST_MONTH.ordinal) {
            binding.recurringTimeLastWeek.setTextColor(unselectedColor)
            binding.recurringTimeLastMonth.setTextColor(selectedColor)
            binding.recurringTimeLastYear.setTextColor(unselectedColor)

            binding.recurringTimeLastWeek.background = unselectedBackground
            binding.recurringTimeLastMonth.background = selectedBackground
            binding.recurringTimeLastYear.background = unselectedBackground
        } else if (position == LastPeriod.LAST_YEAR.ordinal) {
            binding.recurringTimeLastWeek.setTextColor(unselectedColor)
            binding.recurringTimeLastMonth.setTextColor(unselectedColor)
            binding.recurringTimeLastYear.setTextColor(selectedColor)

            binding.recurringTimeLastWeek.background = unselectedBackground
            binding.recurringTimeLastMonth.background = unselectedBackground
            binding.recurringTimeLastYear.background = selectedBackground
        }
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // The recycler view is the only thing captured for sharing, which matches the OnlyImage
        // type used when printing.
        callback.onResult(binding.recurringTimeRecyclerView)
    }

    override fun socialShareMessageSubject(): String {
        return if (isHabit) getString(R.string.habits_stats) else getString(R.string.routines_stats)
    }

    /**
     * The share carries no body text; only the image and subject are sent.
     */
    override fun socialShareMessageBody(isHTML: Boolean) = ""
}
