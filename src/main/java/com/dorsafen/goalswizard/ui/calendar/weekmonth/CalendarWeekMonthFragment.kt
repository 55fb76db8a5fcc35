/*
 * Hosts a pager that switches between a week page and a month page, changed only by toolbar
 * buttons of the hosting calendar activity and not by swiping. The chosen mode is kept in the
 * activity-scoped CalendarPageViewModel, so it outlives this fragment's view. Each toolbar mode
 * click stores the mode, refreshes the matching date in the view model, then calls setPage, which
 * highlights the toolbar item and moves the pager.
 */
package com.dorsafen.goalswizard.ui.calendar.weekmonth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.dorsafen.goalswizard.databinding.FragmentWeekMonthCalendarBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.calendar.CalendarActivity
import com.dorsafen.goalswizard.ui.calendar.CalendarPageViewModel
import com.dorsafen.goalswizard.ui.calendar.weekmonth.month.CalendarMonthFragment
import com.dorsafen.goalswizard.ui.calendar.weekmonth.week.CalendarWeekFragment

class CalendarWeekMonthFragment() : BaseFragment(false) {
    companion object {

        private const val POSITION = "position"

        fun newInstance() = CalendarWeekMonthFragment()

        /**
         * Position 0 gives the week fragment and any other value gives the month fragment; the
         * position is also stored in the arguments.
         */
        fun newInstanceItems(position: Int): Fragment {
            val args = Bundle()
            args.putInt(POSITION, position)

            val fragment = if (position == 0) CalendarWeekFragment() else CalendarMonthFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var _binding: FragmentWeekMonthCalendarBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that span throws.
     */
    private val binding get() = _binding!!

    private val calendarPageViewModel: CalendarPageViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentWeekMonthCalendarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding stops the fragment from holding the destroyed view hierarchy.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a calendar activity no adapter is set.
        val calendarActivity = getCalendarActivity() ?: return

        val pagerAdapter =
            CalendarWeekMonthViewPagerAdapter(
                calendarActivity
            )
        binding.calendarWeekMonthViewPager.adapter = pagerAdapter
        // Swiping is turned off, so the page changes only through setPage.
        binding.calendarWeekMonthViewPager.isUserInputEnabled = false

        initToolBarItems()
        // setPage runs after the adapter is attached, so a mode already stored in the view model
        // is shown when the view is recreated.
        setPage()
    }

    private fun initToolBarItems() {
        // The safe calls mean a listener is attached only when the activity, its toolbar and that
        // toolbar view all exist.
        getCalendarActivity()?.toolbar?.weekMode?.setOnClickListener {
            calendarPageViewModel.selectedWeekMonthMode = CalendarActivity.WEEK
            calendarPageViewModel.updateWeekDate()
            setPage()
        }
        getCalendarActivity()?.toolbar?.monthMode?.setOnClickListener {
            calendarPageViewModel.selectedWeekMonthMode = CalendarActivity.MONTH
            calendarPageViewModel.updateMonthDate()
            setPage()
        }
        getCalendarActivity()?.toolbar?.collapsedTitle?.setOnClickListener {
            // Emit a one-shot signal, then reset it
            calendarPageViewModel.goToday.value = true
            calendarPageViewModel.goToday.value = null
        }
    }

    private fun setPage() {
        getCalendarActivity()?.setToolbarSelectedItem(calendarPageViewModel.selectedWeekMonthMode)
        // The stored mode is used directly as the page index.
        binding.calendarWeekMonthViewPager.setCurrentItem(calendarPageViewModel.selectedWeekMonthMode)
    }
}
