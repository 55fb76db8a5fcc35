/*
 * Shows a scrollable week view as two horizontal lists over the view model's day list: a header
 * row of days and a body of day columns, each sized to a fifth of the measured header width. Both
 * lists are placed and re-placed together by scrollRV, which gives each list a fresh layout
 * manager starting two positions before rvCenterItem. It then pushes the centred day to the view
 * model. After any scroll, selectMiddleItem finds the item under the middle of the row and
 * re-centres on it. View-model events for a page, for today or for a tapped header day do the
 * same. Day data from the view model is merged into one map that the body adapter keeps.
 */
package com.dorsafen.goalswizard.ui.calendar.weekmonth.week

import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentWeekCalendarBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.calendar.CalendarController
import com.dorsafen.goalswizard.ui.calendar.CalendarPageViewModel
import com.dorsafen.goalswizard.ui.calendar.DayPageHolder
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class CalendarWeekFragment : BaseFragment(false) {
    private var _binding: FragmentWeekCalendarBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; posted callbacks check _binding before
     * using it.
     */
    private val binding get() = _binding!!

    private val calendarPageViewModel: CalendarPageViewModel by activityViewModels()

    /**
     * Entries from each published map are written over by key and never removed; the body adapter
     * is given this same map instance.
     */
    private var dataModelsMap: MutableMap<Long, List<DataModel>> = mutableMapOf()

    /**
     * The window of visible positions, with the centre two after the first: init for index 400
     * gives 398, 400 and 403.
     */
    private var rvFirstItem = 363
    private var rvCenterItem = 365
    private var rvLastItem = 363 + 5

    private var headerAdapter: WeekHeaderAdapter? = null
    private var weekFragmentAdapter: WeekFragmentAdapter? = null

    /**
     * True while the lists are being moved by scrollRV, so selectMiddleItem skips its first-item
     * width correction for that pass.
     */
    private var scrollBody = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Publishes the target date before the view exists so the subtitle is updated when the
        // page opens.
        calendarPageViewModel.updateSubtitleLiveData.value =
            calendarPageViewModel.targetDateLiveData.value?.time

        _binding = FragmentWeekCalendarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val selectDate = calendarPageViewModel.targetDateLiveData.value?.time ?: 0L
        val selectDateWithZeroTime = removeTime(Date(selectDate))
        val todayWithZeroTime = removeTime(Date())
        // Both dates are cut to midnight so only the calendar day is compared; a missing target
        // date falls back to time 0.
        val equal = selectDateWithZeroTime?.time == todayWithZeroTime?.time

        binding.dayViewTimeLine.visibility = if (equal) View.VISIBLE else View.GONE
        // The title is empty when today is selected and reads the today string otherwise, as
        // scrollRV also sets it.
        setTitle(if (equal) "" else getString(R.string.today))

        calendarPageViewModel.subtitleLiveData.observe(viewLifecycleOwner) {
            setSubtitle(it)
        }

        calendarPageViewModel.dataSetLiveData.observe(viewLifecycleOwner) { map ->
            if (map != null) {
                map.forEach {
                    dataModelsMap[it.key] = it.value
                }
                // Hands over the whole merged map, not just the newly received entries.
                weekFragmentAdapter?.setMap(dataModelsMap)
            }
        }

        calendarPageViewModel.updateWeekPage.observe(viewLifecycleOwner) { position ->
            position?.let {
                rvCenterItem = position
                scrollRV()
                // Resetting to null consumes the event; the null that follows is skipped by the
                // let.
                calendarPageViewModel.updateWeekPage.value = null
            }
        }

        calendarPageViewModel.goToday.observe(viewLifecycleOwner) {
            if (it == true) {
                // Re-centres on position 365, the same centre the fields start with.
                rvCenterItem = 365
                scrollRV()
            }
        }


        CalendarController.setBeginScroll()

        init()
    }

    private fun init() {
        // If the target date is not in dayList, indexOf gives -1 and the window becomes -3, -1 and
        // 2.
        val currentDayItemPosition =
            calendarPageViewModel.dayList.indexOf(calendarPageViewModel.targetDateLiveData.value?.time)
        rvFirstItem = currentDayItemPosition - 2
        rvCenterItem = currentDayItemPosition
        rvLastItem = currentDayItemPosition + 3

        // Posted so the header list has been measured when initRV reads its width.
        binding.weekHeaderViewRecyclerView.post { initRV() }

        DateFormat.is24HourFormat(context)
        val timeTextWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 52f,
            resources.displayMetrics
        ).toInt()
        // The hour column and the header's left corner get the same 52dp width so the day columns
        // line up under the header.
        binding.hourDayViewBackground.layoutParams.width = timeTextWidth
        binding.weekCalendarHeaderLeftContainer.layoutParams.width = timeTextWidth
        // The hour column writes the hours at their marks and follows the shared scroll as the day page's does: a
        // day page as wide as the column, so its day beside the hours has no width.
        binding.hourDayViewBackground.addView(
            DayPageHolder(requireContext(), ViewGroup.LayoutParams.MATCH_PARENT).itemView
        )
    }

    private fun initRV() {
        if (_binding?.weekHeaderViewRecyclerView == null) {
            return
        }
        val widthContainerWithoutDateDow =
            binding.weekHeaderViewRecyclerView.measuredWidth
        // A zero width, as before layout, keeps the width stored earlier in the view model.
        if (widthContainerWithoutDateDow > 0) {
            calendarPageViewModel.weekDayHeaderWidthContainer =
                widthContainerWithoutDateDow
        }

        // Five days fit across: a 1000px container gives 200px items and a 133px header shape.
        val headerItemWidth =
            calendarPageViewModel.weekDayHeaderWidthContainer / 5
        if (headerItemWidth > 0) {
            binding.headerItemShape.layoutParams.width = headerItemWidth * 2 / 3
        }

        headerAdapter = WeekHeaderAdapter(
            calendarPageViewModel.dayList,
            headerItemWidth, object : ChangeWeekListener {
                override fun onDayPosition(position: Int) {
                    rvCenterItem = position
                    scrollRV()
                }
            })
        binding.weekHeaderViewRecyclerView.adapter = headerAdapter
        // Both lists start at rvFirstItem so header and body show the same days.
        binding.weekHeaderViewRecyclerView.scrollToPosition(
            rvFirstItem
        )
        binding.weekHeaderViewRecyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Deferred until after the scroll pass so the layout manager reports settled
                // visible positions.
                recyclerView.post { if (_binding != null) selectMiddleItem(recyclerView) }
            }
        })


        weekFragmentAdapter =
            WeekFragmentAdapter(
                calendarPageViewModel.dayList,
                headerItemWidth,
                dataModelsMap
            )
        binding.weekRecyclerView.adapter = weekFragmentAdapter
        binding.weekRecyclerView.scrollToPosition(
            rvFirstItem
        )
        binding.weekRecyclerView.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                recyclerView.post { if (_binding != null) selectMiddleItem(recyclerView) }
            }
        })
    }

    private fun scrollRV() {
        // The centre sits third of five visible items: centre 400 puts position 398 at the left
        // edge with no offset.
        val scrollToVisibleIndex = rvCenterItem - 2

        scrollBody = true

        // New layout managers are built and scrolled before attaching, which places each list
        // directly at the target position.
        val layoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL, false
        )
        layoutManager.scrollToPositionWithOffset(scrollToVisibleIndex, 0)
        binding.weekHeaderViewRecyclerView.layoutManager = layoutManager

        val weekLayoutManager = LinearLayoutManager(
            requireContext(),
            LinearLayoutManager.HORIZONTAL, false
        )
        weekLayoutManager.scrollToPositionWithOffset(scrollToVisibleIndex, 0)
        binding.weekRecyclerView.layoutManager = weekLayoutManager

        calendarPageViewModel.updateSubtitleLiveData.value =
            calendarPageViewModel.dayList[rvCenterItem]

        val selectDateWithZeroTime = removeTime(Date(calendarPageViewModel.dayList[rvCenterItem]))
        val todayWithZeroTime = removeTime(Date())
        val equal = selectDateWithZeroTime?.time == todayWithZeroTime?.time
        setTitle(if (equal) "" else getString(R.string.today))

        // Loads the centred day in the view model after the title and subtitle are set.
        calendarPageViewModel.initDay(calendarPageViewModel.dayList[rvCenterItem])
    }

    internal fun selectMiddleItem(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisibleIndex = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()

        // With nothing laid out both finders return -1, giving a one-item range whose holder
        // lookup finds no view.
        val visibleRange = listOf(IntRange(firstVisibleIndex, lastVisibleIndex)).flatten()

        var widthCenterItem = 0

        visibleRange.forEach {
            val holder = recyclerView.findViewHolderForLayoutPosition(it)
            val view = holder?.itemView

            if (view != null) {
                val locationOnScreenX = IntArray(2)
                view.getLocationOnScreen(locationOnScreenX)

                val locationOnScreenXI = locationOnScreenX[0].toDouble()
                // Each view's span is taken as half its width on either side of its on-screen left
                // edge.
                val startViewX = locationOnScreenXI - view.width * 0.5
                val entViewX = locationOnScreenXI + view.width * 0.5

                // When the first visible item is left of the stored window, as after scrolling
                // backwards by hand, the middle is shifted left by that item's width.
                if (rvFirstItem > visibleRange[0] && !scrollBody
                    && it == visibleRange[0]
                ) {
                    widthCenterItem = view.width
                }

                val centerWeekRv =
                    calendarPageViewModel.weekDayHeaderWidthContainer *
                            0.5 - widthCenterItem

                if (startViewX <= centerWeekRv && centerWeekRv <= entViewX) {
                    scrollBody = false

                    if (rvFirstItem == visibleRange[0]
                        && rvLastItem == visibleRange[visibleRange.size - 1]
                    ) {
                        // The window is unchanged, so this continues with the next item instead of
                        // re-centring.
                        return@forEach
                    }

                    rvFirstItem = visibleRange[0]
                    rvLastItem = visibleRange[visibleRange.size - 1]

                    // The centre is the middle of the visible positions: for 398..403, diff is 2
                    // and the centre is 400.
                    val diff = (visibleRange.size - 1) / 2
                    val center = visibleRange[diff]

                    if (rvCenterItem != center) {
                        rvCenterItem = center
                        scrollRV()
                    }

                    // Stops at the first item covering the middle, so a later item cannot also
                    // move the window.
                    return
                }
            }
        }
    }

}
