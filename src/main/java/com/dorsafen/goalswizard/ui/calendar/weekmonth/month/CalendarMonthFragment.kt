/*
 * Shows a month grid above a one-page-per-day pager, and keeps the two in step through the
 * activity-scoped CalendarPageViewModel. Picking a grid day looks up its midnight timestamp in
 * dayList and moves the pager there. The view model's updateMonthPage and goToday events go the
 * other way: they select the day in the grid and move the pager. changePagerPosition is the single
 * point that turns the pager, sets the subtitle, shows the timeline for today and calls initDay.
 * Event lists from the view model are drawn as dots over the grid.
 */
package com.dorsafen.goalswizard.ui.calendar.weekmonth.month

import android.os.Bundle
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.CalendarMode
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentMonthCalendarBinding
import com.dorsafen.goalswizard.extensions.day
import com.dorsafen.goalswizard.extensions.month
import com.dorsafen.goalswizard.extensions.year
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.calendar.CalendarController
import com.dorsafen.goalswizard.ui.calendar.CalendarPageViewModel
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.removeTime
import org.threeten.bp.DayOfWeek
import java.util.Calendar
import java.util.Date

class CalendarMonthFragment : BaseFragment(false) {

    /**
     * Shared with the activity, so other screens see the same target date, day list and events.
     */
    private val calendarPageViewModel: CalendarPageViewModel by activityViewModels()

    private var _binding: FragmentMonthCalendarBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    private var monthFragmentAdapter: MonthFragmentAdapter? = null

    /**
     * The same map instance is given to the adapter at creation and again through setMap, so edits
     * made here reach the pages. Keys are day timestamps matched against the target date.
     */
    private val dataModelsMap: MutableMap<Long, List<DataModel>> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Sets the subtitle from the target date before the view is inflated.
        calendarPageViewModel.updateSubtitleLiveData.value = calendarPageViewModel.targetDateLiveData.value?.time
        _binding = FragmentMonthCalendarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        calendarPageViewModel.subtitleLiveData.observe(viewLifecycleOwner) { subtitle ->
            setSubtitle(subtitle)
        }
        // Copies only the entry whose key equals the target date's time; all other days in the
        // incoming map are ignored.
        calendarPageViewModel.dataSetLiveData.observe(viewLifecycleOwner) { eventsMap ->
            if (eventsMap != null) {
                val date = calendarPageViewModel.targetDateLiveData.value?.time
                eventsMap.entries.forEach { entry ->
                    if (date != null && entry.key == date) {
                        dataModelsMap[entry.key] = entry.value
                    }
                }
                monthFragmentAdapter?.setMap(dataModelsMap)
            }
        }

        calendarPageViewModel.decoratorLiveData.observe(viewLifecycleOwner) { events ->
            events?.let { addDecorators(it) }
        }

        // Date equality compares milliseconds, so setDate is skipped only when the stored
        // timestamp matches the current instant exactly.
        calendarPageViewModel.updateMonthPage.observe(viewLifecycleOwner) { page ->
            page?.let {
                val time = Date(calendarPageViewModel.dayList[it])
                if (time != Date()) setDate(time)
                changePagerPosition(it)
                // Clears the event so LiveData does not deliver the same page again when the view
                // is recreated and re-observes.
                calendarPageViewModel.updateMonthPage.value = null
            }
        }

        calendarPageViewModel.goToday.observe(viewLifecycleOwner) { value ->
            if (value == true) {
                // Needs dayList to have more than 365 entries, or this index throws.
                val time = Date(calendarPageViewModel.dayList[365])
                if (time != Date()) setDate(time)
                changePagerPosition(365)
            }
        }
        CalendarController.setBeginScroll()
        init()
    }

    /**
     * Selects the day and also sets currentDate, so the grid shows that day's month.
     */
    private fun setDate(date: Date) {
        binding.materialCalendarView.setSelectedDate(CalendarDay.from(year(date), month(date), day(date)))
        binding.materialCalendarView.currentDate = CalendarDay.from(year(date), month(date), day(date))
    }

    private fun init() {
        monthFragmentAdapter = MonthFragmentAdapter(calendarPageViewModel.dayList, dataModelsMap)
        binding.monthViewPager.adapter = monthFragmentAdapter
        // Swiping is off, so the pager moves only through changePagerPosition or the post below.
        binding.monthViewPager.isUserInputEnabled = false
        // Posted so the pager has its adapter and layout first. indexOf gives -1 when the target
        // date is null or not in dayList.
        binding.monthViewPager.post {
            val date = calendarPageViewModel.targetDateLiveData.value?.time
            val index = calendarPageViewModel.dayList.indexOf(date)
            binding.monthViewPager.currentItem = index
            date?.let {
                val time = Date(it)
                if (time != Date()) setDate(time)
            }
        }

        DateFormat.is24HourFormat(context)
        val hourWidth =
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                52f,
                resources.displayMetrics
            ).toInt()
        // Sets the hour column to 52dp, converted to pixels for this screen.
        binding.hourDayViewBackground.layoutParams.width = hourWidth

        binding.materialCalendarView.setOnDateChangedListener { _, date, selected ->
            if (selected) {
                val calendar = Calendar.getInstance()
                // CalendarDay months run from 1 to 12, while Calendar months start at 0. So March
                // (3) becomes Calendar.MARCH (2). Calendar.getInstance keeps the current time of
                // day, which is why removeTime runs before the lookup.
                calendar.set(date.year, date.month - 1, date.day)
                val time = calendar.time

                // Falls back to 0 when removeTime returns null. No day in the list then matches.
                val selectedDayTime: Long = removeTime(time)?.time ?: 0
                var pageNumber = calendarPageViewModel.dayList.indexOf(selectedDayTime)
                if (pageNumber >= calendarPageViewModel.dayList.size) {
                    pageNumber--
                    setDate(Date(calendarPageViewModel.dayList[selectedDayTime.toInt()]))
                } else {
                    pageNumber = calendarPageViewModel.dayList.indexOf(selectedDayTime)
                }
                changePagerPosition(pageNumber)
            }
        }

        // Calendar range spans the first and last entries of the day list
        val minDate = Date(calendarPageViewModel.dayList[0])
        // Needs at least 730 entries in dayList.
        val maxDate = Date(calendarPageViewModel.dayList[729])

        binding.materialCalendarView.setLeftArrow(R.drawable.mcv_action_previous)
        binding.materialCalendarView.setRightArrow(R.drawable.mcv_action_next)
        val tileSize =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36f, resources.displayMetrics)
        binding.materialCalendarView.tileSize = tileSize.toInt()
        binding.materialCalendarView.setTitleAnimationOrientation(0)
        binding.materialCalendarView.state().edit()
            .setFirstDayOfWeek(DayOfWeek.SUNDAY)
            .setMinimumDate(CalendarDay.from(year(minDate), month(minDate), day(minDate)))
            .setMaximumDate(CalendarDay.from(year(maxDate), month(maxDate), day(maxDate)))
            .setCalendarDisplayMode(CalendarMode.MONTHS)
            .commit()

        addDecorators(ArrayList<CalendarDay>())
    }

    private fun addDecorators(eventList: List<CalendarDay>) {
        // Clears earlier decorators first, so repeated calls replace the dots instead of stacking
        // them.
        binding.materialCalendarView.removeDecorators()
        binding.materialCalendarView.addDecorator(
            TodayDecorator(requireContext())
        )
        val color = ContextCompat.getColor(requireContext(), R.color.decor_color)
        val eventDecorator = EventDecorator(
            color, 10f, eventList
        )
        binding.materialCalendarView.addDecorator(eventDecorator)
    }

    /**
     * The position must be a valid dayList index, because the same index is read for the subtitle,
     * the timeline check and initDay.
     */
    private fun changePagerPosition(position: Int) {
        binding.monthViewPager.currentItem = position
        calendarPageViewModel.updateSubtitleLiveData.value = calendarPageViewModel.dayList[position]

        val time: Long? = removeTime(Date(calendarPageViewModel.dayList[position]))?.time
        // True when the page's day, with time stripped, equals today with time stripped.
        val viewPosition = time == removeTime(Date())?.time

        binding.dayViewTimeLine.visibility = if (viewPosition) View.VISIBLE else View.GONE
        // Passes an empty title when the page is today; on any other day it passes the today
        // string.
        setTitle(if (viewPosition) "" else getString(R.string.today))

        calendarPageViewModel.initDay(calendarPageViewModel.dayList[position])
    }
}
