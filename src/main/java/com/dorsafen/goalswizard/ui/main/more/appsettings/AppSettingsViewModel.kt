/*
 * initialize fills the preference-backed values at once, then loads the Settings row in a
 * coroutine and fills the three values that depend on it. Setters for Settings fields go through
 * saveSettings, which edits and saves the loaded row. Setters backed by preferences write straight
 * to storage, and the time setters also push the new text to their LiveData.
 */
package com.dorsafen.goalswizard.ui.main.more.appsettings

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.launch
import java.util.Date

/**
 * The app settings screens. The account's Settings row keeps the completion sound, the default
 * reminder (on/off and minutes before) and the first day of the week; PrefManager keeps the
 * motivation banners, tooltips and today tips; the rest (notifications, routine reminder times,
 * daily e-mail reminder, weekly summary report, daily tips) are kept in the "app_settings"
 * preferences. Each LiveData gets the stored value once from initialize; the screens clear it
 * after applying it. Daily tips are for paid plans only.
 */
class AppSettingsViewModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Null until initialize's load finishes.
     */
    var settings: Settings? = null
        private set

    private val preferences = app.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    val completionSound = MutableLiveData<Boolean?>()
    val motivationBanners = MutableLiveData<Boolean?>()
    val dailyTips = MutableLiveData<Boolean?>()
    val tooltips = MutableLiveData<Boolean?>()
    val todayTips = MutableLiveData<Boolean?>()
    val notificationsAndReminders = MutableLiveData<Boolean?>()
    val reminder = MutableLiveData<Boolean?>()
    val defaultAlarmTime = MutableLiveData<String?>()
    val morningRoutineReminderTime = MutableLiveData<String?>()
    val eveningRoutineReminderTime = MutableLiveData<String?>()
    val dailyEmailReminder = MutableLiveData<Boolean?>()
    val emailReminderTimer = MutableLiveData<String?>()
    val weeklySummaryReport = MutableLiveData<Boolean?>()

    fun initialize() {
        motivationBanners.value = PrefManager.saveMotivation
        tooltips.value = PrefManager.toolTip
        todayTips.value = PrefManager.todayTipsEnable
        dailyTips.value = preferences.getBoolean(DAILY_TIPS, false)
        // Defaults when nothing is stored: notifications on, daily tips, daily email and weekly
        // summary off, routine times null, email time "8:00 PM".
        notificationsAndReminders.value = preferences.getBoolean(NOTIFICATIONS, true)
        morningRoutineReminderTime.value = preferences.getString(MORNING_ROUTINE_TIME, null)
        eveningRoutineReminderTime.value = preferences.getString(EVENING_ROUTINE_TIME, null)
        dailyEmailReminder.value = preferences.getBoolean(DAILY_EMAIL, false)
        emailReminderTimer.value = preferences.getString(DAILY_EMAIL_TIME, "8:00 PM")
        weeklySummaryReport.value = preferences.getBoolean(WEEKLY_SUMMARY, false)
        viewModelScope.launch {
            // With no stored row, a fresh Settings() is used. It is stored only when a setter
            // first saves it.
            val stored = Settings.get().await().firstOrNull() ?: Settings()
            settings = stored
            completionSound.value = stored.completionSound
            reminder.value = stored.reminderEnabled
            // For example, a reminderInterval of 15 shows "15 min".
            defaultAlarmTime.value = alarmText(stored.reminderInterval)
        }
    }

    private fun alarmText(minutes: Int): String = "$minutes min"

    private fun saveSettings(change: Settings.() -> kotlin.Unit) {
        // A change made before the load finishes is dropped without saving.
        val stored = settings ?: return
        // The lambda runs with the stored object as its receiver, so it assigns that object's
        // fields directly before the save.
        stored.change()
        stored.save()
    }

    fun setCompletionSound(isOn: Boolean) = saveSettings { completionSound = isOn }

    fun setReminder(isOn: Boolean) = saveSettings { reminderEnabled = isOn }

    /** [minutes]: how long before the start the default reminder fires. */
    fun setAlarmInterval(minutes: Int) {
        saveSettings { reminderInterval = minutes }
        // For example, 30 sets the label to "30 min".
        defaultAlarmTime.value = alarmText(minutes)
    }

    fun setFirstWeekOfTheDay(day: Int) = saveSettings { firstDayOfWeek = day }

    fun setMotivationBanners(isOn: Boolean) {
        PrefManager.saveMotivation = isOn
    }

    fun setTooltips(isOn: Boolean) {
        PrefManager.toolTip = isOn
    }

    fun setTodayTips(isOn: Boolean) {
        PrefManager.todayTipsEnable = isOn
        // Of the PrefManager setters, only this one also updates its LiveData.
        todayTips.value = isOn
    }

    /** Turning daily tips on needs a paid plan: false (nothing stored) on the Free plan. */
    fun setDailyTips(isOn: Boolean): Boolean {
        // No account counts as the Free plan. Turning tips off is always allowed: on with Free
        // returns false and writes nothing, while off with Free is stored.
        if (isOn && (Account.currentAccount()?.plan ?: Account.Plan.Free) == Account.Plan.Free) {
            return false
        }
        saveDailyTipsChange(isOn)
        return true
    }

    /**
     * Writes without the plan check, so callers that need the check go through setDailyTips.
     */
    fun saveDailyTipsChange(isOn: Boolean) {
        preferences.edit().putBoolean(DAILY_TIPS, isOn).apply()
    }

    fun setNotificationsAndReminders(isOn: Boolean) {
        preferences.edit().putBoolean(NOTIFICATIONS, isOn).apply()
    }

    fun setMorningRoutineReminderTime(time: Date) {
        preferences.edit().putString(MORNING_ROUTINE_TIME, time.toTimeString()).apply()
        // The same toTimeString text is stored and shown.
        morningRoutineReminderTime.value = time.toTimeString()
    }

    fun setEveningRoutineReminderTime(time: Date) {
        preferences.edit().putString(EVENING_ROUTINE_TIME, time.toTimeString()).apply()
        eveningRoutineReminderTime.value = time.toTimeString()
    }

    fun setDailyEmailReminder(isOn: Boolean) {
        preferences.edit().putBoolean(DAILY_EMAIL, isOn).apply()
    }

    fun setDailyEmilReminderTime(time: Date) {
        preferences.edit().putString(DAILY_EMAIL_TIME, time.toTimeString()).apply()
        emailReminderTimer.value = time.toTimeString()
    }

    fun setWeeklySummaryReport(isOn: Boolean) {
        preferences.edit().putBoolean(WEEKLY_SUMMARY, isOn).apply()
    }

    /**
     * Keys in the "app_settings" preferences. Renaming one leaves its stored value unread, so
     * initialize falls back to the default.
     */
    companion object {
        private const val DAILY_TIPS = "dailyTips"
        private const val NOTIFICATIONS = "notificationsAndReminders"
        private const val MORNING_ROUTINE_TIME = "morningRoutineReminderTime"
        private const val EVENING_ROUTINE_TIME = "eveningRoutineReminderTime"
        private const val DAILY_EMAIL = "dailyEmailReminder"
        private const val DAILY_EMAIL_TIME = "emailReminderTimer"
        private const val WEEKLY_SUMMARY = "weeklySummaryReport"
    }
}
