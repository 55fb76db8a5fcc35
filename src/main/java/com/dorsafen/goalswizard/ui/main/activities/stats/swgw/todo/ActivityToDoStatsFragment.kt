/*
 * Shows to-do statistics in three pages, last week, last month and last year, through a view pager
 * with matching tabs. The fragment links the to-do stats view model to the task data of the
 * activity-scoped stats view model. It then routes each observed (position, data) pair to the page
 * whose ActivityStatePagePosition ordinal matches. Selecting a tab pushes its position into
 * setSubTitle, and the observed result becomes the screen subtitle. A time-line listener,
 * registered in onViewCreated and removed in onDestroyView, reloads this destination when the day
 * of year changes. Sharing hands over the selected page's recycler view as an image.
 */
package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavOptions
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityTodoStatsBinding
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.activities.ActivityStatePagePosition
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.ActivityStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintManager
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.ui.main.sendprint.SocialShareInterface
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class ActivityToDoStatsFragment : BaseFragment(false), SocialShareInterface {

    private var _binding: FragmentActivityTodoStatsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!

    /**
     * Both models are scoped to the host activity, so they are shared with its other fragments and
     * outlive this fragment's views.
     */
    private val activityStatsViewModel by activityViewModels<ActivityStatsViewModelSWGW>()
    private val toDoStatsViewModel by activityViewModels<ToDoStatsViewModelSWGW>()

    private var viewPagerAdapter: ToDoStateViewPagerAdapter? = null

    /**
     * These start empty and are only the adapter's initial data; real page data arrives later
     * through setDataWeek, setDataMont and setDataYear.
     */
    private var dataLastWeek: List<ActivityViewStateModel> = ArrayList()
    private var dataLastMonth: List<ActivityViewStateModel> = ArrayList()
    private var dataLastYear: List<ActivityViewStateModel> = ArrayList()

    private var tabSelectedListener: TabLayout.OnTabSelectedListener? = null

    /**
     * Day of year when the fragment was created, or null if removeTime yields null; each time-line
     * update compares against it.
     */
    private var selectedDay: Int? = removeTime(Date())?.let { it.getDayOfYear() }

    // Reloads the screen when the day changes so the stats refer to the new date
    private val timeLineUpdateListener = object : UpdateTimeLineListener {
        override fun onUpdateTimeLine() {

            val date = removeTime(Date())
            val newDay = date?.getDayOfYear()

            // Navigating to this same id with an inclusive popUpTo replaces the current back-stack
            // entry with a fresh one carrying the same arguments. For example, created on day 120,
            // the first update on day 121 reloads and stores 121, and later updates that day do
            // nothing.
            if (newDay != selectedDay && activity != null) {
                navController?.navigate(
                    R.id.activityToDoStatsFragment,
                    arguments,
                    NavOptions.Builder().setPopUpTo(R.id.activityToDoStatsFragment, true).build()
                )
                selectedDay = newDay
            }
        }
    }

    override val screenEventName: String get() = "Activities_Stats"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setTitle(R.string.my_performance)

        _binding = FragmentActivityTodoStatsBinding.inflate(inflater, container, false)

        return _binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must stay paired with the removal in onDestroyView so the controller does not keep
        // calling a fragment whose view is gone.
        TimeLineController.addTimeLineListener(timeLineUpdateListener)

        toDoStatsViewModel.addTaskSource(activityStatsViewModel.taskLiveData)
        // Sets the subtitle for position 0, the week page, because the tab listener below fires
        // only on later selections.
        activityStatsViewModel.setSubTitle(0)

        activityStatsViewModel.setSubTitle.observe(viewLifecycleOwner) { topic ->
            setSubtitle(topic)
        }

        // The mediator reads labels by page position, so this order fixes the tab labels for
        // positions 0, 1 and 2.
        val dataTitle = ArrayList<String>()
        dataTitle.add(getString(R.string.last_week))
        dataTitle.add(getString(R.string.last_month))
        dataTitle.add(getString(R.string.last_year))

        viewPagerAdapter = ToDoStateViewPagerAdapter(
            dataTitle, dataLastWeek, dataLastMonth, dataLastYear,
            object : ToDoStateItemClickListener {
                override fun onClick(date: Long) {
                    navigateToFragment(
                        R.id.activityToDoStatsFragment,
                        R.id.action_activityStatesFragment_to_timeLogFragment,
                        bundleOf("todo_stats_item_date" to date)
                    )
                }
            }
        )

        binding.todoStateViewPager.adapter = viewPagerAdapter
        TabLayoutMediator(binding.todoStateTabLayout, binding.todoStateViewPager) { tab, position ->
            tab.text = dataTitle[position]
        }.attach()


        // Drops a listener left from an earlier view before a new one is created.
        if (tabSelectedListener != null) {
            binding.todoStateTabLayout.removeOnTabSelectedListener(tabSelectedListener ?: return)
        }

        tabSelectedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                activityStatsViewModel.setSubTitle(tab.position)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        }
        binding.todoStateTabLayout.addOnTabSelectedListener(tabSelectedListener ?: return)

        // pair.first selects the page by ordinal; any position outside Week, Month and Year is
        // ignored.
        toDoStatsViewModel.dataSetLiveData.observe(viewLifecycleOwner) { pair ->
            val position = pair.first
            val data = pair.second

            when (position) {
                ActivityStatePagePosition.Week.ordinal -> {
                    viewPagerAdapter?.setDataWeek(data)
                }
                ActivityStatePagePosition.Month.ordinal -> {
                    viewPagerAdapter?.setDataMont(data)
                }
                ActivityStatePagePosition.Year.ordinal -> {
                    viewPagerAdapter?.setDataYear(data)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.activity_stats_todo, menu)
    }

    /**
     * Returns true for every item, including ids not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                navController?.navigateUp()
            }
            R.id.time_log -> {
                navigateToFragment(
                    R.id.activityToDoStatsFragment,
                    R.id.action_activityStatesFragment_to_timeLogFragment
                )
            }
            R.id.share -> {
                // The share dialog calls back into socialShareView, socialShareMessageSubject and
                // socialShareMessageBody.
                SendPrintDialog.checkType(requireActivity(), this, SendPrintTypes.OnlyImage)
            }
        }

        return true
    }

    override fun socialShareView(callback: SendPrintManager.ViewCallback) {
        // Passes null when the adapter has not been created yet.
        callback.onResult(viewPagerAdapter?.getRecyclerView(binding.todoStateTabLayout.selectedTabPosition))
    }

    override fun socialShareMessageSubject(): String {
        return getString(R.string.my_performance)
    }

    /**
     * The share is image-only, so no body text is supplied.
     */
    override fun socialShareMessageBody(isHTML: Boolean): String {
        return ""
    }

    override fun onDestroyView() {
        // Unregisters before the binding is cleared, so a late day-change callback cannot act on a
        // destroyed view.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)

        _binding = null
        super.onDestroyView()
    }
}
