/*
 * Runs the calendar sync screen. It has a master import switch, a list of calendars from
 * calendarViewModel with one checkbox per calendar, and a separate switch for adding to Google
 * Calendar. The master switch state is stored in PrefManager.googleCalendarSync. The per-calendar
 * choices are kept in saveDataList and written as a JSON list to
 * PrefManager.googleCalendarSyncById after every change. The activity-scoped CalendarViewModel
 * loads calendars (calendarInit), imports events for checked calendars (eventInit) and deletes
 * events. Calendar access needs READ_CALENDAR, and the result of the permission request decides
 * whether import is switched on.
 */
package com.dorsafen.goalswizard.ui.main.more.googlecalendar

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.databinding.FragmentCalendarsBinding
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInfo
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizardenums.CalendarsSyncState
import java.lang.reflect.Type

class CalendarsFragment() : BaseFragment(true) {
    override val screenEventName: String = "Calendars"

    private var _binding: FragmentCalendarsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws
     * because _binding is null.
     */
    private val binding get() = _binding!!
    private val calendarViewModel: CalendarViewModel by activityViewModels()

    /**
     * In-memory copy of the stored per-calendar entries; each checkbox change rewrites the whole
     * stored list from it, so the two must stay in step.
     */
    private val saveDataList = mutableListOf<CalendarsInfo>()
    /**
     * A TypeToken is needed because the generic list type is erased at runtime; with it, fromJson
     * can build a MutableList<CalendarsInfo>.
     */
    private val mutableListCalendarInfo: Type = object : TypeToken<MutableList<CalendarsInfo>>() {}.type
    val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        onBoardingViewModel.addStep(screenEventName)
        // The view model is shared with the activity and can outlive this fragment, so it is
        // cleared before initialize to start each visit fresh.
        calendarViewModel.clearAllData()
        calendarViewModel.initialize()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // In Import state the title changes, and onViewCreated also hides the export controls.
        if (calendarViewModel.state == CalendarsSyncState.Import) {
            setTitle(getString(R.string.import_events))
        } else {
            setTitle(R.string.calendar_sync)
        }
        _binding = FragmentCalendarsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initLimitationMessage()
        initAddToGoogleCalendar()
        initSelectGoogleCalendar()
        if (calendarViewModel.state == CalendarsSyncState.Import) {
            binding.googleCalendarExport.visibility = View.GONE
            binding.tvGoogleCalendarExport.visibility = View.GONE
        }

        val adapter = CalendarsAdapter()
        binding.calendarRv.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        binding.calendarRv.adapter = adapter
        // An empty string means no selections are stored; enableCalendarImport(false) writes it,
        // so turning import off also discards them.
        val data = PrefManager.googleCalendarSyncById
        if (data != "") {
            saveDataList.clear()
            val savedInfo: MutableList<CalendarsInfo> = gson.fromJson(data, mutableListCalendarInfo)
            saveDataList.addAll(savedInfo)
            // Restores the saved checked state in the adapter before the checkbox listener below
            // is attached.
            adapter.setCheckedData(saveDataList)
        }

        // saveDataList is keyed by id: a saved id is removed and its events deleted only when
        // unchecked, a saved id stored as off is stored as on when checked, and an unknown id is
        // added. isChecked also decides whether eventInit runs afterwards.
        adapter.setOnCheckedChangeListener { isChecked, calendarInstance ->
            var checkedItem = saveDataList.find { it.id == calendarInstance.id }
            // Example: saved [{true, id 5}] and the user unchecks id 5, so its events are deleted
            // by calendarId, the entry is dropped and no eventInit runs; checking id 5 again finds
            // nothing and adds a new {true, 5, calendarId} entry, then runs eventInit.
            if (checkedItem != null) {
                if (!isChecked) {
                    calendarViewModel.deleteById(calendarInstance.calendarId)
                    saveDataList.remove(checkedItem)
                } else if (!checkedItem.boolean) {
                    val index = saveDataList.indexOf(checkedItem)
                    // copy yields a new instance that replaces the old one at the same index, so
                    // the list order is kept.
                    checkedItem = checkedItem.copy(boolean = true)
                    saveDataList[index] = checkedItem
                }
            } else {
                checkedItem = CalendarsInfo(isChecked, calendarInstance.id, calendarInstance.calendarId)
                saveDataList.add(checkedItem)
            }
            val listCalendarCheckedInfo = gson.toJson(saveDataList)
            PrefManager.googleCalendarSyncById = listCalendarCheckedInfo
            if (isChecked) {
                calendarViewModel.eventInit(requireContext(), checkedItem)
            }
        }
        // The switch shows the stored flag. Without permission, enableCalendarImport(false)
        // overwrites that flag and clears the stored selections before asking for permission.
        val isEnabled = PrefManager.googleCalendarSync
        binding.googleCalendarSw.isChecked = isEnabled
        if (permissionAlreadyGranted()) {
            if (isEnabled) {
                calendarViewModel.calendarInit(requireContext())
            }
        } else {
            enableCalendarImport(false)
            requestPermission()
        }

        // The click listener fires after the switch has toggled, so isChecked is the new state the
        // user chose.
        binding.googleCalendarSw.setOnClickListener {
            if (binding.googleCalendarSw.isChecked) {
                showDialog(
                    requireContext(),
                    getString(R.string.confirm_import),
                    getString(R.string.import_google_events_message),
                    getString(R.string.yes),
                    getString(R.string.cancel)
                ) { which ->
                    when(which) {
                        -1 -> {
                            binding.googleCalendarSw.isChecked = false
                        }
                        // Only a value of 0 goes ahead with enabling; -1 and every other value put
                        // the switch back off.
                        0 -> {
                            if (permissionAlreadyGranted()) {
                                enableCalendarImport(true)
                                calendarViewModel.calendarInit(requireContext())
                            } else {
                                enableCalendarImport(false)
                                requestPermission()
                            }
                        }
                        else -> {
                            binding.googleCalendarSw.isChecked = false
                        }
                    }
                }
            } else {
                // Uses the current account's plan, or the account manager's authorized plan when
                // there is no current account.
                val authorizedPlan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
                // Non-Free plans are asked whether to delete previously imported events. Free
                // plans reset straight away without a dialog.
                if (authorizedPlan != Account.Plan.Free) {
                    showDialog(
                        requireContext(),
                        getString(R.string.delete),
                        getString(R.string.delete_prev_imported_events),
                        getString(R.string.yes),
                        getString(R.string.no),
                    ) { which ->
                        when(which) {
                            -1 -> {
                                // A value of -1 cancels the turn-off by putting the switch back on
                                // and leaves all data as it was.
                                binding.googleCalendarSw.isChecked = true
                            }
                            else -> {
                                // Only 0 removes the imported events; any other value still clears
                                // selections and disables import but keeps the events.
                                if (which == 0) {
                                    calendarViewModel.removeGoogleCalendarEvents()
                                }
                                saveDataList.clear()
                                adapter.clearData()
                                calendarViewModel.clearAllData()
                                enableCalendarImport(false)
                            }
                        }
                    }
                } else {
                    saveDataList.clear()
                    adapter.clearData()
                    calendarViewModel.clearAllData()
                    enableCalendarImport(false)
                }
            }
        }
        // Observation is tied to the view lifecycle, so the adapter is refreshed only while this
        // view exists.
        calendarViewModel.calendarsViewModel.observe(viewLifecycleOwner) { list ->
            adapter.setData(list)
        }
    }

    /**
     * Keeps the switch and the stored flag in step. Turning off also erases the stored
     * per-calendar selections, while clearing saveDataList and the adapter is left to the caller.
     */
    private fun enableCalendarImport(value: Boolean) {
        binding.googleCalendarSw.isChecked = value
        PrefManager.googleCalendarSync = value
        if (!value) {
            PrefManager.googleCalendarSyncById = ""
        }
    }

    /**
     * The limitation text appears only on the Free plan. Tapping it opens an upgrade page, with a
     * bundle naming what triggered it and this screen.
     */
    private fun initLimitationMessage() {
        val authorizedPlan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
        binding.tvGoogleCalendarLimitations.visibility = if (authorizedPlan == Account.Plan.Free) View.VISIBLE else View.GONE
        binding.tvGoogleCalendarLimitations.setOnClickListener {
            openUpgradeAccountPage(
                R.id.calendars_fragment,
                R.id.calendarsFragment_to_accountStatusFragment,
                R.id.calendarsFragment_to_accountStatusNewFragment, bundleOf(
                    "triggered_by" to "Full 2-way calendar sync requires a Pro or Premium account",
                    "previous_screen" to screenEventName
                )
            )
        }
    }

    private fun initAddToGoogleCalendar() {
        // Keeps the switch in line with the view model; null values are ignored.
        calendarViewModel.googleCalendar.observe(viewLifecycleOwner) { value ->
            value?.let {
                binding.appSettingsCalendarSwitch.isChecked = it
            }
        }
        binding.appSettingsCalendarSwitch.setOnClickListener {
            // The new switch state is written first, and Google Calendar setup starts only when it
            // is turned on, passing this fragment.
            calendarViewModel.setGoogleCalendar(binding.appSettingsCalendarSwitch.isChecked)
            if (binding.appSettingsCalendarSwitch.isChecked) {
                calendarViewModel.initGoogleCalendar(this)
            }
        }
    }

    private fun initSelectGoogleCalendar() {
        binding.selectGoogleCalendarContainer.setOnClickListener {
            navigateToFragment(R.id.calendars_fragment, R.id.calendarsFragment_to_selectCalendarFragment)
        }
    }

    /**
     * Checks READ_CALENDAR only, even though requestPermission also asks for WRITE_CALENDAR.
     */
    private fun permissionAlreadyGranted() : Boolean {
        return ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.READ_CALENDAR
        ) == PackageManager.PERMISSION_GRANTED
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
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_CALENDAR -> {
                // Only the first result, the READ_CALENDAR entry, decides the outcome; an empty
                // result array counts as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    enableCalendarImport(true)
                    calendarViewModel.calendarInit(requireContext())
                } else {
                    // On denial the switch stays off, and the stored flag keeps the false value
                    // written before the request.
                    binding.googleCalendarSw.isChecked = false
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // During onboarding a "next" action is shown; otherwise a back action is shown.
        inflater.inflate(if (onBoardingViewModel.isOnBoardingProcess()) R.menu.next else R.menu.back, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.back -> {
                navController?.popBackStack()
            }
            R.id.next -> {
                // Leaves onboarding by switching the main bottom navigation to the Today tab.
                getMainActivity()?.binding?.navView?.selectedItemId = R.id.navigation_today
            }
        }
        // Returns true for every item, so all selections count as handled here.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Both the authorization and account-picker results pass the "authAccount" extra to the
        // view model as the Google account name; a missing extra is ignored.
        if (resultCode == AppCompatActivity.RESULT_OK && requestCode == REQUEST_AUTHORIZATION) {
            data?.extras?.getString("authAccount")?.let {
                calendarViewModel.setGoogleAccountName(this, it)
            }
        } else if (resultCode == AppCompatActivity.RESULT_OK && requestCode == REQUEST_ACCOUNT_PICKER) {
            data?.extras?.getString("authAccount")?.let {
                calendarViewModel.setGoogleAccountName(this, it)
            }
        }
        else if (resultCode == AppCompatActivity.RESULT_CANCELED) {
            binding.appSettingsCalendarSwitch.isChecked = false
            calendarViewModel.setGoogleCalendar(false)
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; the two private codes below are matched in
         * onActivityResult.
         */
        const val MY_PERMISSIONS_REQUEST_READ_CALENDAR = 102
        private const val REQUEST_ACCOUNT_PICKER = 2
        private const val REQUEST_AUTHORIZATION = 3
    }
}
