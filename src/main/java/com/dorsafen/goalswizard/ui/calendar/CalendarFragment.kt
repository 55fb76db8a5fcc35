/*
 * Hosts the calendar screen. It shows a day view in portrait or a week/month view in landscape,
 * and loads events for each saved calendar sync entry through the shared calendar view model.
 * Loaded events are passed to the page view model. Taps on events and add-activity requests set up
 * the shared details view model, lock portrait and open the details page. A time-line listener
 * runs from onCreate to onDestroy and rebuilds this destination when the day of year changes.
 */
package com.dorsafen.goalswizard.ui.calendar

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.navigation.NavOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.getDayOfYear
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.TimeLineController
import com.dorsafen.goalswizard.ui.UpdateTimeLineListener
import com.dorsafen.goalswizard.ui.calendar.day.CalendarDayFragment
import com.dorsafen.goalswizard.ui.calendar.weekmonth.CalendarWeekMonthFragment
import com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsViewModel
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInfo
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import java.lang.reflect.Type
import java.util.Date

class CalendarFragment : BaseFragment(false) {
    private val calendarPageViewModel: CalendarPageViewModel by activityViewModels()
    private val activityDetailsViewModel: ActivityDetailsViewModel by activityViewModels()
    private val calendarViewModel: CalendarViewModel by activityViewModels()

    val gson = Gson()
    private val calendarsInfoList: MutableList<CalendarsInfo> = mutableListOf()
    private val mutableListCalendarInfo: Type = object : TypeToken<MutableList<CalendarsInfo?>?>() {}.type
    private var calendarsData = ""
    /**
     * Day of year for the date this fragment was built; the time-line listener compares the
     * current day against it.
     */
    private var selectedDay: Int? = Date().removeTime()?.getDayOfYear()

    // Reloads this fragment when the current day changes
    private val timeLineUpdateListener = object: UpdateTimeLineListener {
        override fun onUpdateTimeLine() {
            val currentDay = Date().removeTime()?.getDayOfYear()
            // The listener outlives the view, so it can fire while the fragment is detached; the
            // activity check skips navigation then.
            if (currentDay != selectedDay && activity != null) {
                // Navigates to this same destination and pops the old copy inclusively, so the
                // screen is rebuilt for the new day without stacking copies; the current arguments
                // are passed along.
                navController?.navigate(R.id.calendarFragment, arguments,
                    NavOptions.Builder().setPopUpTo(R.id.calendarFragment,
                        true
                    ).build())
                // Updated after navigating so later ticks on the same day do nothing.
                selectedDay = currentDay
            }
        }
    }

    private val eventItemClickListener = object : EventItemClickListener {
        override fun onEventItemClick(task: Task) {
            // Event taps are acted on only in portrait; in landscape they are ignored.
            if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Orientation is pinned to portrait before navigating, so the details page opens
                // in portrait.
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                activityDetailsViewModel.setTask(task)
                navigateToFragment(R.id.calendarFragment, R.id.calendarPageFragment_to_activityDetailsFragment)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TimeLineController.addTimeLineListener(timeLineUpdateListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_calendar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val fragment = if (requireActivity().resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            CalendarDayFragment.newInstance()
        } else {
            CalendarWeekMonthFragment.newInstance()
        }

        // Replaced on each view creation, so a rotation swaps in the view that matches the new
        // orientation.
        requireActivity().supportFragmentManager.beginTransaction()
            .replace(R.id.calendar_fragment_container, fragment).commit()

        calendarPageViewModel.openAddActivityPage.observe(viewLifecycleOwner) { date ->
            if (date != null) {
                requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                activityDetailsViewModel.state = ActivityDetailState.ADD_ACTIVITY
                activityDetailsViewModel.setTask(Task(date = date))
                navigateToFragment(R.id.calendarFragment, R.id.calendarPageFragment_to_activityDetailsFragment)
                // Cleared after use because LiveData gives its last value to new observers, which
                // would reopen the add page when this view is recreated.
                calendarPageViewModel.openAddActivityPage.value = null
            }
        }

        // An empty string means no calendars have been saved for sync, and the whole loading step
        // is skipped.
        calendarsData = PrefManager.getGoogleCalendarSyncById() ?: ""
        if (calendarsData != "") {
            // Cleared before parsing so repeated view creation does not add the same calendars
            // twice.
            calendarsInfoList.clear()
            calendarsInfoList.addAll(gson.fromJson(calendarsData, mutableListCalendarInfo))
            if (permissionAlreadyGranted()) {
                for (calendarInfo in calendarsInfoList) {
                    // One load request per saved calendar; results arrive through eventsViewModel
                    // below.
                    calendarViewModel.eventInitFromFragment(requireContext(), calendarInfo)
                }
            } else {
                requestPermission()
            }
        }

        // Null values are skipped; each non-null event list replaces what the page view model
        // shows.
        calendarViewModel.eventsViewModel.observe(viewLifecycleOwner) { events ->
            if (events != null) {
                calendarPageViewModel.setCalendarTask(events)
            }
        }

        CalendarController.setEventItemClickListener(eventItemClickListener)
    }


    /**
     * Only read access is checked, although requestPermission asks for both read and write.
     */
    private fun permissionAlreadyGranted(): Boolean {
        val result = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CALENDAR
        )
        return result == PackageManager.PERMISSION_GRANTED
    }

    /*
    * Ask for calendar read and write permissions
    * */
    private fun requestPermission() {
        // Asks for read and write calendar access under request code 102.
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            102
        )
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the listener cannot fire for a destroyed
        // fragment.
        TimeLineController.removeTimeChangeListener(timeLineUpdateListener)
        super.onDestroy()
    }
}
