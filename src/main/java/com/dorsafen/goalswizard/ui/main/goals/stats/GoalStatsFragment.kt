/*
 * Shows a goal's progress statistics as a list for a chosen period (last week, month or year) and
 * lets the user share that list as an image. onViewCreated adds three tabs and blocks touches on
 * them, starts the view model with the goal ID from the arguments, and maps tab selections to
 * "Weekly", "Monthly" or "Yearly" for the view model. Each data set the view model posts fills the
 * adapter, hides the progress bar and unblocks the tabs. A time-line listener is added in
 * onViewCreated and removed in onDestroyView; while registered, it rebuilds this screen when the
 * calendar day changes.
 */
package com.dorsafen.goalswizard.ui.main.goals.stats

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.navigation.NavOptions
import com.google.android.material.tabs.TabLayout
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentGoalStatsBinding
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.utils.AnalyticsUtils
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class GoalStatsFragment : BaseFragment(false), SocialShareInterface {

    private val goalStatsViewModel: GoalStatsViewModel by viewModels()

    private var _binding: FragmentGoalStatsBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    /**
     * Stays 0L when the fragment has no arguments.
     */
    private var goalObjectID: Long = 0L
    /**
     * Day of the year for today with the time part removed, compared against in the listener
     * below; it is nullable because removeTime can return null.
     */
    private var selectedDay: Int? = Date().removeTime()?.getDayOfYear()

    // Reloads the screen when the current day changes
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val selectedDayTemp = Date().removeTime()?.getDayOfYear()
            // For example, if selectedDay is 120 and the callback runs after midnight, the value
            // is 121, so the screen reloads. Navigating to this same destination with popUpTo
            // inclusive replaces the current instance with a fresh one using the same arguments,
            // so the back stack does not grow. The activity check skips this while the fragment is
            // detached.
            if (selectedDayTemp != selectedDay && activity != null) {
                navController?.navigate(
                    R.id.goalStatsFragment, arguments,
                    NavOptions.Builder().setPopUpTo(R.id.goalStatsFragment, true).build()
                )
                // Stored after navigating so that later callbacks on the same day do not navigate
                // again.
                selectedDay = selectedDayTemp
            }
        }
    }

    override val screenEventName = "Goals_Stats"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.my_progress))
        _binding = FragmentGoalStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
        AnalyticsUtils.sendEvent(AnalyticsUtils.AnalyticsEvents.MyProgressView)
        binding.nestedScroll.isNestedScrollingEnabled = false
        // The order of the tabs matters: positions 0, 1 and 2 map to Weekly, Monthly and Yearly in
        // the selection listener below.
        binding.goalStatsTabLayout.newTab()?.setText(getString(R.string.last_week))
            ?.let { binding.goalStatsTabLayout.addTab(it) }
        binding.goalStatsTabLayout.newTab()?.setText(getString(R.string.last_month))
            ?.let { binding.goalStatsTabLayout.addTab(it) }
        binding.goalStatsTabLayout.newTab()?.setText(getString(R.string.last_year))
            ?.let { binding.goalStatsTabLayout.addTab(it) }

        // Tabs are blocked from touch until the data is loaded
        val tabs = binding.goalStatsTabLayout.getChildAt(0) as LinearLayout
        // The TabLayout's first child is the strip holding the tab views. A touch listener that
        // returns true consumes every touch, so the user cannot switch periods while data is
        // loading.
        val tabsChildCount = tabs.childCount
        for (i in 0 until tabsChildCount) {
            tabs.getChildAt(i).setOnTouchListener { _, _ -> true }
        }

        // getLong returns 0L for a missing key, and the elvis operator covers null arguments.
        goalObjectID = arguments?.getLong("goalObjectID") ?: 0L
        goalStatsViewModel.initialize(goalObjectID)

        // This listener is registered after the tabs are added, so the automatic selection of the
        // first tab does not reach the view model through it.
        binding.goalStatsTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Any position other than 0 or 1, including a null tab, falls through to Yearly.
                when (tab?.position) {
                    0 -> goalStatsViewModel.changeGoalStatsDays("Weekly")
                    1 -> goalStatsViewModel.changeGoalStatsDays("Monthly")
                    else -> goalStatsViewModel.changeGoalStatsDays("Yearly")
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })
        with(GoalStatsAdapter()) {
            binding.rvGoalStats.adapter = this
            setActivity(requireActivity())
            goalStatsViewModel.dataSetLiveData.observe(
                viewLifecycleOwner
            ) { dataSet ->
                val forYear = goalStatsViewModel.selectedGoalStatsType == "Yearly"
                // The !! throws if the view model posts null.
                setDataSet(dataSet!!, forYear)
                notifyDataSetChanged()
                binding.loadGoalStatsPb.visibility = View.GONE
                val tabsChildCountOnResult = tabs.childCount
                for (i in 0 until tabsChildCountOnResult) {
                    // Returning false lets the tabs handle touches again; this runs on every
                    // result, not only the first.
                    tabs.getChildAt(i).setOnTouchListener { _, _ -> false }
                }
            }

            // Tapping a goal in the list opens its result screen, passing that goal's objectId
            // under the same argument key this fragment reads.
            setOnStartTrackingClickListener { goal: Goal ->
                navigateToFragment(
                    R.id.goalStatsFragment,
                    R.id.goalStatsFragment_to_goalResultFragment,
                    bundleOf("goalObjectID" to goal.objectId)
                )
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.goal_stats, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> {
                SendPrintDialog.checkType(
                    requireActivity(),
                    this@GoalStatsFragment,
                    SendPrintTypes.OnlyImage
                )
            }
            R.id.back -> {
                navController?.navigateUp()
            }
        }
        // Returns true for every item, including ones not matched above.
        return true
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // The shared image is built from the statistics RecyclerView, so this must only run while
        // the view exists.
        callback.onResult(binding.rvGoalStats)
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.stats)
    }

    override fun socialShareMessageBody(isHTML: Boolean): String {
        return ""
    }

    override fun onDestroyView() {
        // This matches the add in onViewCreated, so each view creation registers the listener
        // exactly once and the controller stops calling this fragment once its view is gone.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        _binding = null
        super.onDestroyView()
    }
}
