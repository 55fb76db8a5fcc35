/*
 * Lets the user pick one calendar, either for the task held in the shared CalendarViewModel or as
 * the app-wide default kept in PrefManager. onCreate requests calendar permissions, and once they
 * are granted the ViewModel is told to load calendars. Its LiveData then feeds the adapter after
 * filtering by access level. A tap stores the choice and marks it checked, while a denied
 * permission or the back item leaves the screen.
 */
package com.dorsafen.goalswizard.ui.main.more.googlecalendar.selectedcalendar

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentSelectCalendarBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.more.googlecalendar.CalendarViewModel
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInstance

class SelectCalendarFragment : BaseFragment(false) {

  private var _binding: FragmentSelectCalendarBinding? = null
  private val binding get() = _binding!!
  private lateinit var calendarViewModel: CalendarViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    // Scoped to the activity, so a selectCalendarForTask set by another screen in the same
    // activity is visible here.
    calendarViewModel = ViewModelProvider(requireActivity()).get(CalendarViewModel::class.java)
    requestPermission()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {

    setTitle(R.string.select_calendar)
    _binding = FragmentSelectCalendarBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val adapter = GoogleCalendarAdapter()
    binding.googleCalendarRV.adapter = adapter
    adapter.setOnClickListener {
      // When a task is pending, only that task's tempGoogleCalendarId changes and the saved
      // default stays as it is.
      if (calendarViewModel.selectCalendarForTask != null) {
        calendarViewModel.selectCalendarForTask?.tempGoogleCalendarId = it.calendarId
      } else {
        PrefManager.googleCalendarById = it.id
        PrefManager.googleCalendarByCalendarId = it.calendarId
      }
      // Uses the row id to match the adapter's check test, and the rebind already scheduled by the
      // tap then shows the new mark.
      adapter.setCheckedData(it.id)
    }
    // Restores the saved default as checked, and setData below redraws the rows once calendars
    // arrive.
    if (PrefManager.googleCalendarById != 0L) {
      adapter.setCheckedData(PrefManager.googleCalendarById)
    }
    calendarViewModel.calendarsViewModel.observe(viewLifecycleOwner, Observer {
      val list = mutableListOf<CalendarsInstance>()
      it.forEach { calendar ->
        if (calendar.accessLvl.toInt() > 200)
          list.add(calendar)
      }
      adapter.setData(list)
    })
  }

  private fun requestPermission() {
    requestPermissions(
      arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
      MY_PERMISSIONS_REQUEST_READ_CALENDAR
    )
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    if (requestCode == MY_PERMISSIONS_REQUEST_READ_CALENDAR) {
      // Only the first result, for READ_CALENDAR, is checked. An empty array, as when the request
      // is cancelled, counts as a denial and leaves the screen.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        calendarViewModel.calendarInit(requireContext())
      } else {
        navController?.popBackStack()
      }
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    inflater.inflate(R.menu.back, menu)
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == R.id.back) {
      // Clears the pending task so the next visit to this screen saves to the default instead.
      calendarViewModel.selectCalendarForTask = null
      navController?.popBackStack()
    }

    // Every item is reported as handled, including items other than back.
    return true
  }

  companion object {
    const val MY_PERMISSIONS_REQUEST_READ_CALENDAR = 103
  }
}
