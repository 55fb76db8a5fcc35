/*
 * Shows one day at a time, with a horizontal strip of day headers kept in step with a ViewPager2
 * of day pages. Both views take their days from the activity-scoped CalendarPageViewModel's
 * dayList and use a dayList index as their position. Choosing a page scrolls the header so that
 * the chosen day sits third in a five-item strip. Scrolling the header instead picks the item
 * under the strip's centre and moves the pager to it. The scrollBody flag and the
 * rvFirstItem/rvLastItem window are shared between these two paths.
 */
package com.dorsafen.goalswizard.ui.calendar.day

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentDayCalendarBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.calendar.CalendarController
import com.dorsafen.goalswizard.ui.calendar.CalendarPageViewModel
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.removeTime
import java.util.Date

class CalendarDayFragment : BaseFragment(false) {


    /**
     * Scoped to the activity, so the target date, the day list and the cached header width outlive
     * this fragment's view.
     */
    private val calendarPageViewModel: CalendarPageViewModel by activityViewModels()

    private var _binding: FragmentDayCalendarBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    private var headerAdapter: DayHeaderAdapter? = null
    private var dayFragmentAdapter: DayFragmentAdapter? = null

    /**
     * The same map instance is given to DayFragmentAdapter when it is created and again through
     * setMap. Entries are added but never removed.
     */
    private val dataModelsMap: MutableMap<Long, List<DataModel>> = mutableMapOf()

    /**
     * Set when the pager selects a page and cleared once selectMiddleItem finds the centred header
     * item. While it is set, the first-item padding correction in selectMiddleItem is skipped.
     */
    private var scrollBody = false

    /**
     * Header window bounds. dayHeader replaces them with dayIndex - 2 and dayIndex + 3, so a
     * dayIndex of 365 gives 363 and 368.
     */
    private var rvFirstItem = 363
    private var rvLastItem = rvFirstItem + 5

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        setTitle(getString(R.string.calendar))
        // Sends the target day's time to the subtitle trigger before the view exists. The value is
        // null when no target date is set.
        calendarPageViewModel.updateSubtitleLiveData.value = calendarPageViewModel.targetDateLiveData.value?.time
        _binding = FragmentDayCalendarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR

        calendarPageViewModel.subtitleLiveData.observe(viewLifecycleOwner) {
            setSubtitle(it)
        }

        calendarPageViewModel.dataSetLiveData.observe(viewLifecycleOwner) { map ->
            map?.let {
                val time = calendarPageViewModel.targetDateLiveData.value?.time
                // Only the entry whose key equals the target day's time is copied, so models for
                // other days in the emitted map are ignored.
                it.forEach { (key, value) ->
                    if (time != null && key == time) {
                        dataModelsMap[key] = value
                    }
                }
                dayFragmentAdapter?.setMap(dataModelsMap)
            }
        }

        CalendarController.setBeginScroll()
        init()
    }

    private fun init() {
        // Posted so that the header RecyclerView has been measured before dayHeader reads its
        // measuredWidth.
        binding.dayHeaderViewRecyclerView.post { dayHeader() }

        val is24HourFormat: Boolean = DateFormat.is24HourFormat(context)
        binding.hourDayViewBackground.layoutParams.width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            52f,
            resources.displayMetrics
        ).toInt()
    }

    private fun dayHeader() {
        if (_binding?.dayHeaderViewRecyclerView == null) return

        val targetTime = calendarPageViewModel.targetDateLiveData.value?.time
        // This is -1 when the target time is null or is not in dayList.
        val dayIndex = calendarPageViewModel.dayList.indexOf(targetTime)

        rvFirstItem = dayIndex - 2
        rvLastItem = dayIndex + 3

        val widthContainer = binding.dayHeaderViewRecyclerView.measuredWidth
        // A width of 0 from an unmeasured view keeps the cached value. With five items across, a
        // 1000 px strip gives 200 px items and a 133 px marker shape.
        if (widthContainer > 0) calendarPageViewModel.dayHeaderWidthContainer = widthContainer
        val widthItem = calendarPageViewModel.dayHeaderWidthContainer / 5
        if (widthItem > 0) {
            binding.headerItemShape.layoutParams.width = widthItem * 2 / 3
        }
        headerAdapter = DayHeaderAdapter(calendarPageViewModel.dayList, widthItem,
            object : ChangeDayListener {
                override fun onDayPosition(position: Int, dateTime: Long) {
                    // The guard stops the code from re-setting the current page and re-posting its
                    // subtitle.
                    if (binding.dayViewPager.currentItem != position) {
                        binding.dayViewPager.currentItem = position
                        calendarPageViewModel.updateSubtitleLiveData.value = dateTime
                    }
                }
            })
        binding.dayHeaderViewRecyclerView.adapter = headerAdapter
        // Starting two items before the target day leaves the target in the middle of the five
        // visible items.
        binding.dayHeaderViewRecyclerView.scrollToPosition(rvFirstItem)
        binding.dayHeaderViewRecyclerView
            .addOnScrollListener(
                object :
                    RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int
                    ) {
                        // Deferred so that visible positions and screen locations are read after
                        // the scroll has been laid out.
                        recyclerView.post {
                            selectMiddleItem()
                        }
                    }
                }
            )
        dayFragmentAdapter = DayFragmentAdapter(calendarPageViewModel.dayList, dataModelsMap)
        binding.dayViewPager.adapter = dayFragmentAdapter
        // Pager positions are dayList indices, which are the same positions the header uses.
        binding.dayViewPager.currentItem = dayIndex
        binding.dayViewPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    scrollBody = true
                    val lnLayoutManager =
                        LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
                    // A new horizontal layout manager is created on each page change and scrolled
                    // to position - 2 with zero offset, so the selected day lands third in the
                    // strip.
                    lnLayoutManager.scrollToPositionWithOffset(position - 2, 0)
                    binding.dayHeaderViewRecyclerView.layoutManager = lnLayoutManager

                    calendarPageViewModel.updateSubtitleLiveData.value = calendarPageViewModel.dayList[position]
                    // The time of day is removed from both dates so that they compare by calendar
                    // day. The time line is shown only when the page is today.
                    val targetDateTime = removeTime(Date(calendarPageViewModel.dayList[position]))?.time
                    val toDate = removeTime(Date())?.time
                    val equalCurDate = targetDateTime == toDate
                    binding.dayViewTimeLine.visibility = if (equalCurDate) View.VISIBLE else View.GONE

                    val dateTime = calendarPageViewModel.dayList[position]
                    calendarPageViewModel.initDay(dateTime)
                }
            })
    }

    /**
     * Looks for the visible header item whose horizontal span contains the strip's centre. For
     * example, with a cached width of 1000 the centre is at 500, and an item spanning screen x 400
     * to 600 matches it.
     */
    internal fun selectMiddleItem() {
        if (_binding?.dayHeaderViewRecyclerView == null) return

        val first =
                (binding.dayHeaderViewRecyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
        val last =
                (binding.dayHeaderViewRecyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition()
        if (first == null || last == null) return
        // Kept across items once set for the first visible one
        var paddingFromRecycler = 0
        // Visits each index from first to last, inclusive.
        listOf(first..last).flatten().forEach { i ->
            val viewHolderForClickedNode =
                    binding.dayHeaderViewRecyclerView.findViewHolderForLayoutPosition(i)
            // Positions without a bound view holder are skipped.
            val view = viewHolderForClickedNode?.itemView ?: return@forEach
            val arr = IntArray(2)
            view.getLocationOnScreen(arr)
            // The span from itemFirstX to itemLastX is the view's left and right edge in screen
            // coordinates.
            val x = arr[0] + view.width / 2
            val delta = view.width * .5
            val itemFirstX = x - delta
            val itemLastX = x + delta
            // When the strip has scrolled before the remembered first item and the pager did not
            // start the scroll, the centre moves left by one item width. This applies to this item
            // and to every later item in the loop.
            if (rvFirstItem > first && !scrollBody && i == first) {
                paddingFromRecycler = view.width
            }
            val headerCenter = calendarPageViewModel.dayHeaderWidthContainer * .5 - paddingFromRecycler
            if (itemFirstX <= headerCenter && headerCenter <= itemLastX) {
                scrollBody = false
                // On a match the remembered window becomes the visible range and the method
                // returns, so only the first matching item is handled. The pager moves only if it
                // is not already on that item.
                if (rvFirstItem != itemFirstX.toInt() && rvLastItem != itemLastX.toInt()) {
                    rvFirstItem = first
                    rvLastItem = last
                    if (binding.dayViewPager.currentItem != i) {
                        binding.dayViewPager.currentItem = i
                        calendarPageViewModel.updateSubtitleLiveData.value = calendarPageViewModel.dayList[i]
                    }
                    return
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back_plus, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.plus -> {
                // The day of the current pager page, with its time removed, becomes the date used
                // to open the add page.
                val targetDateTime = removeTime(Date(calendarPageViewModel.dayList[binding.dayViewPager.currentItem]))
                calendarPageViewModel.openAddActivityPage.value = targetDateTime
            }
            R.id.back -> {
                requireActivity().onBackPressed()
            }
        }
        // The method returns true for every item, including ids it does not handle.
        return true
    }

    companion object {
        fun newInstance() = CalendarDayFragment()
    }
}
