package com.dorsafen.goalswizard.ui.main.activities

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.collapse
import com.dorsafen.goalswizard.extensions.isExpanded
import com.dorsafen.goalswizard.ui.BaseFragment
import com.dorsafen.goalswizard.ui.showDialog
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.utils.InternetUtils
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

class ActivityDetailsFragment : BaseFragment() {

    private var recurringCount = 0
    private var habitsCount = 0
    private var todoCount = 0

    companion object

    private fun initReminderSection() {

        getBinding().apply {

            selectSound.setOnClickListener {
                val currentTask = getActivityDetailsViewModel().taskLiveData.value
                currentTask?.let {
                    getSoundsViewModel().task = it
                }
                navigateToFragment(
                    R.id.activityDetailsFragment,
                    R.id.action_activityDetailsFragment_to_soundOptionFragment
                )
            }
        }

        getBinding().swReminder.setOnClickListener {

            val account = Account.currentAccount()
            // With no signed-in account the plan falls back to the authorized plan, so the
            // free-plan check below still applies.
            val plan = account?.plan ?: DAL.getInstance().accountManager.getAuthorizedPlan()

            // Reminders are a paid feature. The dialog replaces toggling, and the handler returns
            // before the alarm flag is touched.
            if (plan == Account.Plan.Free) {

                val appName = ApplicationUtil.string.appNamePro()
                val message = getString(R.string.add_reminder_payment_message, ApplicationUtil.string.advancedOrPremium())
                openDialog(appName, message)
                return@setOnClickListener
            }

            try {
                // The exact-alarm check runs only when turning the reminder on, and only on
                // Android 12 (API S) and later, where canScheduleExactAlarms exists.
                if (getBinding().swReminder.isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    val alarmManager = requireActivity().getSystemService(Context.ALARM_SERVICE) as AlarmManager

                    // Exact alarms need the user's permission on Android 12 and later
                    if (!alarmManager.canScheduleExactAlarms()) {
                        // This only opens the system settings screen and does not wait for the
                        // user's answer. The alarm flag below is still saved.
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        requireActivity().startActivity(intent)
                    }
                }
                getReminderViewModel().setAlarmEnabled(getBinding().swReminder.isChecked)
                getReminderViewModel().isAlarmEnabledLiveData.postValue(getBinding().swReminder.isChecked)
            }
            catch (ex: WizardException) {
                // setAlarmEnabled can throw, so the switch is set back to off to match a reminder
                // that was not enabled.
                getBinding().swReminder.isChecked = false
                ex.message?.let { it1 -> showDialog(requireContext(), it1) }
            }
        }

        getReminderViewModel().isAlarmEnabledLiveData.observe(viewLifecycleOwner) {
            val enabled = it ?: false

            // The switch is written only when it differs from the posted value, so repeated values
            // leave it alone.
            if (getBinding().swReminder.isChecked != enabled)
                getBinding().swReminder.isChecked = enabled

            // collapse is called only when the section's expanded state disagrees with enabled.
            if (!getBinding().containerReminder.isExpanded() && enabled)
                getBinding().contentRoot.collapse(R.id.container_reminder)

            else if (getBinding().containerReminder.isExpanded() && !enabled)
                getBinding().contentRoot.collapse(R.id.container_reminder)
        }

        getBinding().toggleReminder.setOnClickListener {
            getBinding().containerReminder.collapse(R.id.content_container_reminder)
        }

        getReminderViewModel().alarmTimeLabelLiveData.observe(viewLifecycleOwner) {
            getBinding().let { binding ->
                binding.tvAlarm.text = it
            }
        }

        // Choosing an hour also turns the reminder on.
        getBinding().npAlarmHours.setOnValueChangedListener { _, _, value ->
            getReminderViewModel().alarmHoursLiveData.postValue(value)
            getReminderViewModel().isAlarmEnabledLiveData.postValue(true)
        }

        getReminderViewModel().alarmHoursLiveData.observe(viewLifecycleOwner) {

            // The picker is written only when the posted value differs from what it already shows.
            if (it != null && getBinding().npAlarmHours.value != it)
                getBinding().npAlarmHours.value = it
        }

        getReminderViewModel().alarmHoursLabelLiveData.observe(viewLifecycleOwner) {

            getBinding().tvLabelAlarmHours.text = it
        }

        // Choosing a minute also turns the reminder on, as the hour picker does.
        getBinding().npAlarmMinutes.setOnValueChangedListener { _, _, value ->
            getReminderViewModel().alarmMinutesLiveData.postValue(value)
            getReminderViewModel().isAlarmEnabledLiveData.postValue(true)
        }

        getReminderViewModel().alarmMinutesLiveData.observe(viewLifecycleOwner) {

            if (it != null && getBinding().npAlarmMinutes.value != it) {
                getBinding().npAlarmMinutes.value = it
            }
        }
    }

    private fun initGoogleCalendarSection() {
        // Calendar selection is shown only while creating a task.
        getBinding().selectCalendarDivider.setVisibility(if (getActivityDetailsViewModel().isNewTask) View.VISIBLE else View.GONE)
        getBinding().selectGoogleCalendarContainer.setVisibility(if (getActivityDetailsViewModel().isNewTask) View.VISIBLE else View.GONE)
        getBinding().selectGoogleCalendarContainer.setOnClickListener(View.OnClickListener {
            getCalendarViewModel().setSelectCalendarForTask(getActivityDetailsViewModel().taskLiveData.value)
            navigateToFragment(R.id.activityDetailsFragment,
                R.id.action_activityDetailsFragment_to_selectCalendarFragment)
        })
        getActivityDetailsViewModel().isAddedToGoogleCalendar.observe(viewLifecycleOwner,
            androidx.lifecycle.Observer { addToGoogleCalendar: Boolean? ->
                val value = addToGoogleCalendar ?: false
                // This reacts only to a real change. Switching on triggers the calendar add only
                // when the internet is available.
                if (getBinding().swGoogleCalendar.isChecked != value) {
                    getBinding().swGoogleCalendar.setChecked(value)
                    if (value && InternetUtils.internetOnAvailable()) getActivityDetailsViewModel().addToGoogleCalendar(
                        this)
                }
            })
        getBinding().swGoogleCalendar.setOnClickListener(View.OnClickListener {
            try {
                // The calendar flag is stored before the time check, so it stays set even when the
                // dialog asks for a time.
                getActivityDetailsViewModel().setCalendarEnabled(getBinding().swGoogleCalendar.isChecked)
                if (getBinding().swGoogleCalendar.isChecked) {
                    if (!getActivityDetailsViewModel().checkIfTimeSet()) showDialog(requireContext(),
                        getString(R.string.please_set_the_time_in_order_to_sync_with_the_google_calendar)) else getActivityDetailsViewModel().addToGoogleCalendar(
                        this)
                }
            } catch (ex: WizardException) {
                getBinding().swGoogleCalendar.setChecked(false)
                ex.message?.let { it1 -> showDialog(requireContext(), it1) }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 3 and 2 both return the chosen Google account name
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            if (data != null && data.extras != null) {
                val accountName = data.extras!!.getString(AccountManager.KEY_ACCOUNT_NAME)
                if (accountName != null) {
                    getActivityDetailsViewModel().setGoogleAccountName(this, accountName)
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            if (data != null && data.extras != null) {
                val accountName = data.extras!!.getString(AccountManager.KEY_ACCOUNT_NAME)
                if (accountName != null) {
                    getActivityDetailsViewModel().setGoogleAccountName(this, accountName)
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Any cancelled result turns calendar sync off, whatever the request code.
            getActivityDetailsViewModel().setCalendarEnabled(false)
        }
    }

    /**
     * Closes the time, frequency and repetition sections except besides. Passing null closes all
     * three.
     */
    private fun closeAllSection(besides: View?) {

        if (besides !=  getBinding().containerTime)
            getBinding().containerTime.closeSection(true)

        if (besides !=  getBinding().containerFrequency)
            getBinding().containerFrequency.closeSection(true)

        if (besides !=  getBinding().containerRepetition)
            getBinding().containerRepetition.closeSection(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(getActivityDetailsViewModel().menuResourceId, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.done -> {
                getActivityDetailsViewModel().taskLiveData.value?.let { checkAccountStatus(it) }
            }

            R.id.cancel -> navController?.navigateUp()
        }
        // Returns true for every item, including ids not handled above.
        return true
    }

    private fun checkAccountStatus(task: Task) {

        // An objectId of 0 marks a task not yet saved. Only new tasks count against the free-plan
        // limits, and edits always save.
        if (task.objectId == 0L) {

            val account = Account.currentAccount()
            val plan = account?.plan ?: DAL.getInstance().accountManager.getAuthorizedPlan()

            // New tasks on the free plan are limited in number
            if (plan == Account.Plan.Free) {

                when {
                    getActivityDetailsViewModel().isRecurring -> {

                        if (task.type == "Habit")
                            this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ROUTINES), habitsCount)
                        else
                            this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ROUTINES), recurringCount)
                    }
                    else -> {
                        this.checkActivitiesSize(numberOfFreeItems(LimitedItemsType.ACTIVITY), todoCount)
                    }
                }
            }
            else
                this.doneClick()
        }
        else
            this.doneClick()
    }

    private fun checkActivitiesSize(limit: Int, itemsCount: Int) {

        // itemsCount is the number of existing items. For example, with a limit of 3 and 3
        // existing items, the fourth is refused.
        if (itemsCount >= limit) {

            val appName = ApplicationUtil.string.advancedOrPremium()
            val message = "To set more than $limit Activities please upgrade to $appName account"
            openDialog(appName, message)
        }
        else
            this.doneClick()
    }

    private fun doneClick() {

        try {
            if (getActivityDetailsViewModel().isRecurring) {
                // Recurring tasks pass no date. The repetition count is sent only when one of the
                // repeat options is selected, defaulting to 1 if unset, and is 0 otherwise.
                getActivityDetailsViewModel().save(
                    context,
                    null,
                    getRecurringSelectorViewModel().repeatCount,
                    getRecurringSelectorViewModel().repeatDays,
                    getRecurringSelectorViewModel().repeatType,
                    getRecurringSelectorViewModel().repeatMonths,
                    getRecurringSelectorViewModel().repetitionInterval,
                    getReminderViewModel().isReminderEnabled,
                    getReminderViewModel().reminderInterval,
                    getActivityDetailsViewModel().isGoogleCalendarEnabled,
                    if (getBinding().inRecurring.rbWeekly.isChecked || getBinding().inRecurring.rbMonthly.isChecked ||
                        getBinding().inRecurring.rbPeriodic.isChecked || getBinding().inRecurring.rbSpecificDays.isChecked ||
                        getBinding().inRecurring.rbYearly.isChecked) getActivityDetailsViewModel().frequencyRepetitionCount.value
                        ?: 1
                    else 0,
                    getActivityDetailsViewModel().taskPriorityLiveData.value ?: PriorityType.Normal,
                    getColorsViewModel().selectedColorToSave()
                ) {
                    // Runs only after a successful save. Analytics end before the fragment leaves
                    // the back stack.
                    endAnalytics()
                    backStack()
                }
            } else {
                // One-off tasks take their date from the to-do selector and leave the recurrence
                // arguments at their defaults.
                getActivityDetailsViewModel().save(
                    requireContext(),
                    getToDoSelectorViewModel().dateLiveData.value,
                    reminderEnabled = getReminderViewModel().isReminderEnabled,
                    reminderInterval = getReminderViewModel().reminderInterval,
                    calendarEnabled = getActivityDetailsViewModel().isGoogleCalendarEnabled,
                    priority = getActivityDetailsViewModel().taskPriorityLiveData.value ?: PriorityType.Normal,
                    colors = getColorsViewModel().selectedColorToSave()
                ) {
                    endAnalytics()
                    backStack()
                }
            }
        }
        catch (ex: WizardException) {
            // Errors from either save are shown as a dialog, and the fragment stays open.
            ex.message?.let { it1 -> showDialog(requireContext(), it1) }
        }
    }

}
