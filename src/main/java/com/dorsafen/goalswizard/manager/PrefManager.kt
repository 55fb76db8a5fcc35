/*
 * Keeps the app's settings and counters in one SharedPreferences file and exposes each as a Kotlin
 * property whose delegate reads the file on every get and writes it on every set, so no value is
 * cached here. Plain values go through the Pref delegate made by string, int, long and boolean.
 * Lists and maps are stored as Gson JSON strings through readJson and writeJson, and date lists as
 * lists of epoch milliseconds. Properties with @JvmName accessors have renamed JVM getters and
 * setters, so the explicit getX and setX functions beside them can exist without a JVM signature
 * clash.
 */
package com.dorsafen.goalswizard.manager

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Calendar
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's preferences, one SharedPreferences file. [init] runs from App.attachBaseContext, before anything reads
 * them. Each value is stored under its property name. Some values are also read and written through get/set
 * functions, as their callers do.
 */
object PrefManager {
    const val PREFERENCES_NAME = "goals_wizard_preferences"

    /**
     * Any property read or write before init throws UninitializedPropertyAccessException, because
     * every accessor goes through this field.
     */
    private lateinit var preferences: SharedPreferences
    private val gson = Gson()

    fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * A generic delegate whose read and write are references to SharedPreferences getters and
     * Editor putters. Its key is the property name, so renaming a property changes its key and
     * leaves the old stored value unread.
     */
    private class Pref<T>(
        private val default: T,
        private val read: SharedPreferences.(String, T) -> T,
        private val write: SharedPreferences.Editor.(String, T) -> SharedPreferences.Editor
    ) : ReadWriteProperty<Any?, T> {
        /**
         * Returns default while the key is absent. A key stored with another type makes the typed
         * getter throw ClassCastException.
         */
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = preferences.read(property.name, default)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a get right after a set sees the new value.
            preferences.edit().write(property.name, value).apply()
        }
    }

    /**
     * With a null default this is a Pref<String?>. Setting null removes the key, because putString
     * with null acts as remove.
     */
    private fun string(default: String? = null) = Pref(default, SharedPreferences::getString, SharedPreferences.Editor::putString)
    private fun int(default: Int = 0) = Pref(default, SharedPreferences::getInt, SharedPreferences.Editor::putInt)
    private fun long(default: Long = 0L) = Pref(default, SharedPreferences::getLong, SharedPreferences.Editor::putLong)
    private fun boolean(default: Boolean = false) = Pref(default, SharedPreferences::getBoolean, SharedPreferences.Editor::putBoolean)

    /**
     * Returns null when the key is absent. The TypeToken carries the generic type that erasure
     * would otherwise lose.
     */
    private fun <T> readJson(key: String, type: TypeToken<T>): T? =
        preferences.getString(key, null)?.let { gson.fromJson<T>(it, type.type) }

    private fun writeJson(key: String, value: Any?) {
        // A null value removes the key, so the next readJson for it gives null.
        preferences.edit().putString(key, value?.let { gson.toJson(it) }).apply()
    }

    /**
     * A date list is stored as its epoch milliseconds. For example, [Date(1000)] is saved as
     * "[1000]" and read back as a new mutable list.
     */
    private fun readDates(key: String): MutableList<Date>? =
        readJson(key, object : TypeToken<List<Long>>() {})?.map { Date(it) }?.toMutableList()

    private fun writeDates(key: String, dates: List<Date>?) = writeJson(key, dates?.map { it.time })

    // Start and launch
    var firstTimeLaunch by boolean(true)
    /**
     * Read-only view of firstTimeLaunch. It is true until firstTimeLaunch is written false.
     */
    val isFirstTimeLaunch: Boolean
        get() = firstTimeLaunch
    var appLunched by boolean()
    var refreshAllData by boolean()
    var rateStartTime by long()
    var firstOpenTime by long()
    var usedAppCount by int()
    var appVersionForReminder by string()
    var language by string()
    var theme by string()
    var pinCode by string()
    var toolTip by boolean(true)

    // The onboarding user before sign-up
    @get:JvmName("tempUsernameValue")
    @set:JvmName("tempUsernameValue")
    var tempUsername by string()
    fun getTempUsername(): String? = tempUsername

    // Settings
    @get:JvmName("firstDayOfTheWeekValue")
    @set:JvmName("firstDayOfTheWeekValue")
    var firstDayOfTheWeek by int(Calendar.getInstance().firstDayOfWeek)
    /**
     * The default comes from the device locale's Calendar when PrefManager loads and applies until
     * a day is stored. For example, it is 2 (Calendar.MONDAY) where weeks start on Monday.
     */
    fun getFirstDayOfTheWeek(): Int = firstDayOfTheWeek
    fun setFirstDayOfTheWeek(day: Int) {
        firstDayOfTheWeek = day
    }

    @get:JvmName("saveMotivationValue")
    @set:JvmName("saveMotivationValue")
    var saveMotivation by boolean(true)
    fun getSaveMotivation(): Boolean = saveMotivation

    var isRightPlusButtonPosition by boolean(true)
    var selectedActivityTab by int()
    @get:JvmName("selectedJournalTabValue")
    @set:JvmName("selectedJournalTabValue")
    private var selectedJournalTab by int()
    fun getSelectedJournalTab(): Int = selectedJournalTab
    fun setSelectedJournalTab(tab: Int) {
        selectedJournalTab = tab
    }

    var widgetTodayOrder by string()

    // Sync
    @get:JvmName("fullSyncDateValue")
    @set:JvmName("fullSyncDateValue")
    private var fullSyncDate by long()
    /**
     * 0, the stored default, stands for no sync yet and gives null. Any other value becomes the
     * Date with those milliseconds.
     */
    fun getFullSyncDate(): Date? = fullSyncDate.takeIf { it != 0L }?.let { Date(it) }
    fun setFullSyncDate(date: Date) {
        fullSyncDate = date.time
    }

    // Google Calendar
    var isGoogleAuthorized by boolean()
    var googleCalendarSync by boolean()

    @get:JvmName("googleCalendarSyncByIdValue")
    @set:JvmName("googleCalendarSyncByIdValue")
    var googleCalendarSyncById by string("")
    /**
     * The empty-string default means this returns "" rather than null while nothing is stored,
     * despite the String? type.
     */
    fun getGoogleCalendarSyncById(): String? = googleCalendarSyncById

    var googleCalendarById by long()
    var googleCalendarByCalendarId by string()

    // Web pages opened from the app (intro pages are shown for the first two visits)
    var openWebPageCountGoals by int()
    var openCoreWebPageCount by int()
    var openDreamsWebPageCount by int()

    @get:JvmName("openHabitsWebPageCountValue")
    @set:JvmName("openHabitsWebPageCountValue")
    var openHabitsWebPageCount by int()
    fun getOpenHabitsWebPageCount(): Int = openHabitsWebPageCount
    fun setOpenHabitsWebPageCount(count: Int) {
        openHabitsWebPageCount = count
    }

    @get:JvmName("openLifeWebPageCountValue")
    @set:JvmName("openLifeWebPageCountValue")
    var openLifeWebPageCount by int()
    fun getOpenLifeWebPageCount(): Int = openLifeWebPageCount
    fun setOpenLifeWebPageCount(count: Int) {
        openLifeWebPageCount = count
    }

    @get:JvmName("openSupportWebPageCountValue")
    @set:JvmName("openSupportWebPageCountValue")
    var openSupportWebPageCount by int()
    fun getOpenSupportWebPageCount(): Int = openSupportWebPageCount
    fun setOpenSupportWebPageCount(count: Int) {
        openSupportWebPageCount = count
    }

    // Today: daily tips, timekeeper
    var todayTipsEnable by boolean(true)
    var todayTipsDisableDay by long()
    var dailyTipsDate by long()
    var dailyTipsAuthor by string()
    var dailyTipsTip by string()

    var timekeeperType by string()
    var timekeeperUnit by string()
    /**
     * The -1 defaults of the timekeeper's value, duration and object id are what reads give while
     * nothing has been stored.
     */
    var timekeeperValue by int(-1)
    var timekeeperDuration by int(-1)
    var timekeeperObjectId by long(-1L)
    var timekeeperIsWorking by boolean()
    var timekeeperWorkingTime by long()

    // Popups
    var friendsInvitedMeCount by int()
    var isInviteFriendPopupEnabled by boolean(true)

    /**
     * Never null: an absent key gives an empty list. Each get builds a new list, so a changed list
     * has to be assigned back to be saved.
     */
    var inviteFriendPopupShownDates: MutableList<Date>
        get() = readDates("inviteFriendPopupShownDates") ?: mutableListOf()
        set(value) = writeDates("inviteFriendPopupShownDates", value)

    /** Empty until the personal guidance dialog is first shown; writing null starts over. */
    @get:JvmName("personalGuidanceDatesWasShownValue")
    @set:JvmName("personalGuidanceDatesWasShownValue")
    var personalGuidanceDatesWasShown: MutableList<Date>?
        get() = readDates("personalGuidanceDatesWasShown") ?: mutableListOf()
        set(value) = writeDates("personalGuidanceDatesWasShown", value)
    fun setPersonalGuidanceDatesWasShown(dates: MutableList<Date>?) {
        personalGuidanceDatesWasShown = dates
    }

    @get:JvmName("personalGuidanceDisabledValue")
    @set:JvmName("personalGuidanceDisabledValue")
    var personalGuidanceDisabled by boolean()
    fun setPersonalGuidanceDisabled(isChecked: Boolean) {
        personalGuidanceDisabled = isChecked
    }

    @get:JvmName("personalGuidanceRemindLaterValue")
    @set:JvmName("personalGuidanceRemindLaterValue")
    private var personalGuidanceRemindLater by boolean()
    fun setPersonalGuidanceRemindLater(isChecked: Boolean) {
        personalGuidanceRemindLater = isChecked
    }

    // Goal plans made by the assistant
    var isGPTFreeTrialUsed by boolean()

    /** Month number to count of plans made that month. */
    var gptNumberOfGenerationsThisMonth: Map<String, Int>
        get() = readJson("gptNumberOfGenerationsThisMonth", object : TypeToken<Map<String, Int>>() {}) ?: emptyMap()
        set(value) = writeJson("gptNumberOfGenerationsThisMonth", value)

    /**
     * Unlike the date lists, this gives null while nothing is stored or after null was written.
     */
    var idsOfGoalsWithGPTCreatedPlans: MutableList<Long>?
        get() = readJson("idsOfGoalsWithGPTCreatedPlans", object : TypeToken<MutableList<Long>>() {})
        set(value) = writeJson("idsOfGoalsWithGPTCreatedPlans", value)
}
