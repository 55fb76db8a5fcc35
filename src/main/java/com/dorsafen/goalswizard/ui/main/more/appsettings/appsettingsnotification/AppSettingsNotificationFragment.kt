/*
 * Runs the notification settings screen and keeps it in step with AppSettingsViewModel. Each
 * switch, time label and picker row observes one LiveData from the view model and sends the user's
 * changes back through a matching setter. Four dialog fragments are created once per fragment
 * instance and report picks through their own LiveData, which onViewCreated routes into view model
 * setters. The view model is built and initialized in onCreate, before the observers are wired in
 * onViewCreated.
 */
package com.dorsafen.goalswizard.ui.main.more.appsettings.appsettingsnotification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.dorsafen.goalswizard.DurationPickerDialogFragment
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.TimePickerDialogFragment
import com.dorsafen.goalswizard.databinding.FragmentNotificationSettingsBinding
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.main.more.appsettings.AppSettingsViewModel
import com.dorsafen.goalswizard.wizard.toTime
import java.util.Date

class AppSettingsNotificationFragment: BaseFragment(true) {

    private var _binding : FragmentNotificationSettingsBinding? = null
    /**
     * Only valid between onCreateView and onDestroyView; outside that window _binding is null and
     * the !! throws.
     */
    private val binding : FragmentNotificationSettingsBinding get() = _binding!!
    private lateinit var appSettingsViewModel: AppSettingsViewModel
    var date = Date()

    /**
     * Each setting gets its own picker instance, so the timeLiveData observer of each picker knows
     * which setting a picked time belongs to.
     */
    private val morningRoutineTimePickerDialogFragment = TimePickerDialogFragment()
    private val eveningRoutineTimePickerDialogFragment = TimePickerDialogFragment()
    private val dailyEmailTimePickerDialogFragment = TimePickerDialogFragment()
    private val durationPickerDialogFragment: DurationPickerDialogFragment = DurationPickerDialogFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // ViewModelProvider(this) scopes the view model to this fragment, not the activity, and
        // initialize runs on every onCreate.
        appSettingsViewModel = ViewModelProvider(this)[AppSettingsViewModel::class.java]
        appSettingsViewModel.initialize()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setTitle(getString(R.string.notification_settings))
        _binding = FragmentNotificationSettingsBinding.inflate(inflater, container, false)
        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding when the view goes away so the fragment does not keep the old view
        // hierarchy, which can outlive it.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The duration picker cannot be dismissed by back press or an outside touch, so it closes
        // only through its own controls.
        durationPickerDialogFragment.isCancelable = false
        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // a recreated view does not stack a second copy of each observer.
        durationPickerDialogFragment.intervalInMinutesLiveData.observe(viewLifecycleOwner){
            it?.let { hours -> appSettingsViewModel.setAlarmInterval(hours) }
        }

        morningRoutineTimePickerDialogFragment.timeLiveData.observe(viewLifecycleOwner){
            it?.let {time -> appSettingsViewModel.setMorningRoutineReminderTime(time) }
        }

        eveningRoutineTimePickerDialogFragment.timeLiveData.observe(viewLifecycleOwner){
            it?.let { time -> appSettingsViewModel.setEveningRoutineReminderTime(time) }
        }

        dailyEmailTimePickerDialogFragment.timeLiveData.observe(viewLifecycleOwner){
            it?.let { time -> appSettingsViewModel.setDailyEmilReminderTime(time) }
        }

        // Each init call registers one observer and one click listener, and each reads binding, so
        // they must run after onCreateView has set it.
        initNotification()
        initReminders()
        initDefaultTimer()
        initMorningRoutine()
        initEveningRoutine()
        initDailyEmailReminder()
        initDailyEmailReminderTimer()
        initWeeklySummaryReport()

    }


    private fun initNotification() {
        appSettingsViewModel.notificationsAndReminders.observe(viewLifecycleOwner) { notifications ->
            notifications?.let {
                binding.appSettingsNotifySwitch.isChecked = notifications
                // postValue is asynchronous, so the null arrives on a later pass and is skipped by
                // the let above. As a result each non-null value sets the switch only once.
                appSettingsViewModel.notificationsAndReminders.postValue(null)
            }
        }
        // A click listener fires only on user taps, so setting isChecked from the observer does
        // not echo the value back to the view model.
        binding.appSettingsNotifySwitch.setOnClickListener {
            appSettingsViewModel.setNotificationsAndReminders(binding.appSettingsNotifySwitch.isChecked)
        }
    }

    private fun initReminders() {
        appSettingsViewModel.reminder.observe(viewLifecycleOwner) { notifications ->
            notifications?.let {
                binding.appSettingsReminderSwitch.isChecked = notifications
                appSettingsViewModel.reminder.postValue(null)
            }
        }
        binding.appSettingsReminderSwitch.setOnClickListener {
            appSettingsViewModel.setReminder(binding.appSettingsReminderSwitch.isChecked)
        }
    }

    private fun initDefaultTimer() {
        appSettingsViewModel.defaultAlarmTime.observe(viewLifecycleOwner) { text ->
            text?.let { binding.appSettingsAlertTimer.text = it }
        }
        binding.appSettingsAlertTimerContainer.setOnClickListener {
            // Falls back to 0 when settings is null or has no reminderInterval, then opens the
            // picker at that value.
            val hours: Int = appSettingsViewModel.settings?.reminderInterval ?: 0
            durationPickerDialogFragment.show(requireActivity().supportFragmentManager, "DurationPickerDialogFragment", hours)
        }
    }

    private fun initMorningRoutine() {
        // A null time shows the 8:00 AM default. This observer never posts null back, so the label
        // always shows the latest value.
        appSettingsViewModel.morningRoutineReminderTime.observe(viewLifecycleOwner){ time ->
            binding.appSettingsMorningRoutineTimer.text = time ?: "8:00 AM"
        }
        binding.morningRoutineContainer.setOnClickListener {
            // Parses the shown time to open the picker there. If the value is null, unparsable or
            // throws, the picker opens at 8:00 AM. If even that default parses to null, the click
            // does nothing.
            try {
                val date = appSettingsViewModel.morningRoutineReminderTime.value?.toTime()
                if (date != null) morningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", date)
                else morningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 AM".toTime() ?: return@setOnClickListener)
            }catch (e: Exception) { morningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 AM".toTime() ?: return@setOnClickListener) }
        }
    }

    private fun initEveningRoutine() {
        // Like the morning row, but the label and picker default to 8:00 PM.
        appSettingsViewModel.eveningRoutineReminderTime.observe(viewLifecycleOwner){ time ->
            binding.appSettingsEveningRoutineText.text = time ?: "8:00 PM"
        }
        binding.eveningRoutineContainer.setOnClickListener {
            try {
                val date = appSettingsViewModel.eveningRoutineReminderTime.value?.toTime()
                if (date != null) eveningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", date)
                else eveningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 PM".toTime() ?: return@setOnClickListener)
            }catch (e: Exception) { eveningRoutineTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 PM".toTime() ?: return@setOnClickListener) }
        }
    }

    private fun initDailyEmailReminder() {
        appSettingsViewModel.dailyEmailReminder.observe(viewLifecycleOwner){ toggle ->
            toggle?.let {
                binding.appSettingsDailyEmailSwitch.isChecked = it
                // The time row is shown only while the daily email switch is on. For example, a
                // stored false hides appSettingsDailyEmailTimerContainer.
                binding.appSettingsDailyEmailTimerContainer.visibility = if (it) View.VISIBLE else View.GONE
                appSettingsViewModel.dailyEmailReminder.postValue(null)
            }
        }
        binding.appSettingsDailyEmailSwitch.setOnClickListener {
            val mToggle = binding.appSettingsDailyEmailSwitch.isChecked
            appSettingsViewModel.setDailyEmailReminder(mToggle)
            // Visibility changes right on the tap, without waiting for the view model to post the
            // value back.
            binding.appSettingsDailyEmailTimerContainer.visibility = if (mToggle) View.VISIBLE else View.GONE
        }
    }

    private fun initDailyEmailReminderTimer() {
        appSettingsViewModel.emailReminderTimer.observe(viewLifecycleOwner){ time ->
            time?.let { binding.appSettingsDailyEmailTimer.text = it }
        }
        // The email picker opens at the current emailReminderTimer text, or at 8:00 PM on null,
        // parse failure or an exception.
        binding.appSettingsDailyEmailTimerContainer.setOnClickListener {
            try {
                val date = appSettingsViewModel.emailReminderTimer.value?.toTime()
                if (date != null) dailyEmailTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", date)
                else dailyEmailTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 PM".toTime() ?: return@setOnClickListener)
            }catch (e: Exception) { dailyEmailTimePickerDialogFragment.show(requireActivity().supportFragmentManager, "", "8:00 PM".toTime() ?: return@setOnClickListener) }
        }
    }

    private fun initWeeklySummaryReport() {
        // Same set-once pattern as the other switches: apply the value, then post null so it is
        // not reapplied.
        appSettingsViewModel.weeklySummaryReport.observe(viewLifecycleOwner) { toggle ->
            toggle?.let {
                binding.appSettingsWeeklySummaryReportSwitch.isChecked = it
                appSettingsViewModel.weeklySummaryReport.postValue(null)
            }
        }
        binding.appSettingsWeeklySummaryReportSwitch.setOnClickListener {
            appSettingsViewModel.setWeeklySummaryReport(binding.appSettingsWeeklySummaryReportSwitch.isChecked)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.back, menu)
    }

    /**
     * Returns true for every item, so any menu item is reported as handled, even one that is not
     * back.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.back -> {
                // navController may be null. In that case tapping back does nothing.
                navController?.popBackStack()
            }
        }
        return true
    }

}
