package com.dorsafen.goalswizard.ui.main.activities.stats.pw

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
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentActivityStatsBinding
import com.dorsafen.goalswizard.dialogs.DisplayOptionsDialogFragment
import com.dorsafen.goalswizard.extensions.dayOfYear
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.main.MainActivity
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.recurring.RecurringStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo.ToDoStatsFragment
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.todo.ToDoStatsViewModel
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintDialog
import com.dorsafen.goalswizard.ui.main.sendprint.SendPrintTypes
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class ActivityStatsFragment : BaseFragment(false) {

	private var _binding: FragmentActivityStatsBinding? = null
	/**
	 * Valid only between onCreateView and onDestroyView; reading it outside that window throws on
	 * the null backing field.
	 */
	private val binding get() = _binding!!

	private val activityStatsViewModel: ActivityStatsViewModel by activityViewModels()
	private val toDoStatsViewModel: ToDoStatsViewModel by activityViewModels()

	/**
	 * Uses the same tag that onOptionsItemSelected passes when showing the dialog.
	 */
	private val displayOptionsDialogFragment: DisplayOptionsDialogFragment by restoredDialog("DisplayOptionsDialogFragment") {
		DisplayOptionsDialogFragment.newInstance()
	}

	private var selectTabByPos: Int = 0
	private var isHabitStats = false
	private var activityStatsPagerAdapter: ActivityStatsPagerAdapter? = null

	private var recurringStats: RecurringStatsFragment? = null
	private var todoStats: ToDoStatsFragment? = null
	/**
	 * Day of year at creation; the timeline listener compares against it to detect a new day.
	 */
	private var selectedDay: Int? = Date().removeTime()?.dayOfYear

	private val timeLineUpdateListener = object : UpdateTimeLineListener {
		override fun onUpdateTimeLine() {
			val day = Date().removeTime()?.dayOfYear

			// Example: selectedDay 45 and an update after midnight gives 46, which navigates; a
			// later update the same day gives 46 again and does nothing. The wrap from 365 to 1
			// also counts as a change.
			if (day != selectedDay && activity != null) {
				// Popping this destination inclusively before navigating to it again rebuilds the
				// screen with the same arguments instead of stacking a duplicate entry.
				navController?.navigate(
					R.id.activityStatsFragment,
					this@ActivityStatsFragment.arguments,
					NavOptions.Builder().setPopUpTo(R.id.activityStatsFragment, true).build()
				)
				selectedDay = day
			}
		}
	}

	override val screenEventName: String get() = "Activities_Stats"

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
		// Uses the fragment as the lifecycle owner, not the view, so the dialog's items stay
		// current while no view exists.
		activityStatsViewModel.displayOptionsLiveData.observe(this) {
			displayOptionsDialogFragment.menuItemsLiveData.value = it
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		setTitle(R.string.status)
		_binding = FragmentActivityStatsBinding.inflate(inflater, container, false)
		return binding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		arguments?.let {
			// getInt returns 0 when the key is absent, which selects the to-do tab.
			selectTabByPos = it.getInt("selectPos")
			isHabitStats = it.getBoolean("is_habit_stats", false)
		}

		activityStatsViewModel.initDisplayOptions()
		activityStatsViewModel.setSubTitle(0)
		activityStatsViewModel.setSubTitle.observe(viewLifecycleOwner) { setSubtitle(it) }
		toDoStatsViewModel.openTimeLogPage.observe(viewLifecycleOwner) {
			// Null is the reset value that openTimeLogPage writes, so it is skipped here.
			if (it != null) {
				openTimeLogPage(it)
			}
		}
		// Without a MainActivity the pager, tabs and timeline listener are never set up.
		val mainActivity = getMainActivity() ?: return
		activityStatsPagerAdapter = ActivityStatsPagerAdapter(
			mainActivity,
			isHabitStats,
			object : StateFragmentListener {
				// The adapter reports each child fragment as it is created; until then the share
				// action finds null and does nothing.
				override fun setTODOFragment(fragment: ToDoStatsFragment) {
					todoStats = fragment
				}

				override fun setRecurringFragment(fragment: RecurringStatsFragment) {
					recurringStats = fragment
				}

			})
		binding.viewPager.adapter = activityStatsPagerAdapter

		// Define tab names
		val tabs = mutableListOf<String>()
		// If the app context is null, the tab label is empty.
		tabs.add(ApplicationUtil.appContext?.getString(R.string.to_do) ?: "")
		tabs.add(ApplicationUtil.appContext?.getString(R.string.recurring) ?: "")

		// Initialize TabLayoutMediator
		TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
			tab.text = tabs[position]
		}.attach()

		binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			override fun onTabSelected(tabPosition: TabLayout.Tab?) {
				// Runs only when the selection changes, not on reselection. Position 0 removes the
				// include section and attaches the task LiveData to the to-do model, while
				// position 1 adds the section back.
				when (tabPosition?.position) {
					0 -> {
						activityStatsViewModel.removeIncludeSection()
						toDoStatsViewModel.addTaskSource(activityStatsViewModel.taskLiveData)
					}
					1 -> {
						activityStatsViewModel.addIncludeSection()
					}
				}
			}

			override fun onTabUnselected(tabPosition: TabLayout.Tab?) {}
			override fun onTabReselected(tabPosition: TabLayout.Tab?) {}
		})

		// Habit mode hides the tab bar and fixes the pager on the recurring tab.
		if (isHabitStats) {
			binding.tabLayout.visibility = View.GONE
			binding.viewPager.setCurrentItem(1,)
			val tab = binding.tabLayout.getTabAt(1)
			tab?.select()
		} else {
			// Posting defers the selection until the pager has been laid out. An out-of-range
			// position makes getTabAt return null, so select is skipped.
			binding.viewPager.post {
				binding.viewPager.setCurrentItem(selectTabByPos,)
				val tab = binding.tabLayout.getTabAt(selectTabByPos)
				tab?.select()
			}
		}

		// Apply the chosen display option and close the dialog
		displayOptionsDialogFragment.setOnClickListener {
			activityStatsViewModel.menuItemClick(it)
			displayOptionsDialogFragment.dismiss()
		}
		// Added on every view creation and paired with the removal in onDestroyView.
		TimeLineController.addTimeLineListener(timeLineUpdateListener)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.activity_stats, menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Returns true for every item, including ids not handled below.
		when (item.itemId) {
			R.id.back -> {
				navController?.navigateUp()
			}
			R.id.display_options -> {
				val m = requireActivity().supportFragmentManager
				displayOptionsDialogFragment.show(m, "DisplayOptionsDialogFragment")
			}

			R.id.share -> {
				// Any tab other than 0 shares the recurring fragment.
				if (binding.tabLayout.getSelectedTabPosition() == 0) {
					if (todoStats != null) {
						todoStats?.let{
							SendPrintDialog.checkType(
								requireActivity(),
								it,
								SendPrintTypes.OnlyImage
							)
						}
					}
				} else {
					if (recurringStats != null){
						recurringStats?.let{
							SendPrintDialog.checkType(
								requireActivity(),
								it,
								SendPrintTypes.OnlyImage
							)
						}
					}

				}
			}

		}
		return true
	}

	private fun openTimeLogPage(it: Long) {
		// 0L carries no date, so it is only cleared.
		if (it != 0L) {
			navigateToFragment(
				R.id.activityStatsFragment,
				R.id.action_activityStatesFragmentPW_to_timeLogFragment,
				bundleOf("todo_stats_item_date" to it)
			)
		}
		// Resetting to null stops an observer on a recreated view from re-running the same
		// navigation.
		toDoStatsViewModel.openTimeLogPage.setValue(null)

	}

	override fun onDestroyView() {
		// Removed before the binding is dropped, so a day change cannot trigger navigation for a
		// destroyed view.
		TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
		_binding = null
		super.onDestroyView()
	}
}
