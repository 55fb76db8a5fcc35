package com.dorsafen.goalswizard.ui.main.more.googlecalendar

import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.updateCalendarEvent
import com.dorsafen.goalswizard.wizard.GoogleCalendarManager
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInfo
import com.dorsafen.goalswizard.wizard.database.models.CalendarsInstance
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizardenums.CalendarsSyncState
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The device's calendars (read through the calendar provider) and the events of the calendars the
 * user chose, shown as tasks; the default "add to Google calendar" setting and its authorization.
 * Shared by the screens of one activity.
 */
class CalendarViewModel(app: Application) : AndroidViewModel(app) {

    private val googleCalendarManager = GoogleCalendarManager(app)

    private var syncState = CalendarsSyncState.ImportExport

    /** Import only (reached from Today) or import and export (reached from More). */
    val state: CalendarsSyncState
        get() = syncState

    /** The task a calendar is being chosen for, if any (else the choice is the saved default). */
    @set:JvmName("selectCalendarForTaskValue")
    var selectCalendarForTask: Task? = null

    val calendarsViewModel = MutableLiveData<List<CalendarsInstance>>()

    /** The events of every chosen calendar, as tasks. */
    val eventsViewModel = MutableLiveData<List<Task>>()

    /** The default for new activities: add them to the Google calendar. */
    val googleCalendar = MutableLiveData<Boolean?>()

    /** The events last read, by calendar row id. */
    private val eventsByCalendar = mutableMapOf<Long, List<Task>>()

    fun setState(state: CalendarsSyncState) {
        syncState = state
    }

    fun setSelectCalendarForTask(task: Task?) {
        selectCalendarForTask = task
    }

    /** Reads the stored default of the "add to Google calendar" setting. */
    fun initialize() {
        viewModelScope.launch(Dispatchers.IO) {
            googleCalendar.postValue(Settings.get().await().firstOrNull()?.googleCalendar ?: false)
        }
    }

    fun setGoogleCalendar(value: Boolean) {
        googleCalendar.value = value
        viewModelScope.launch(Dispatchers.IO) {
            val settings = Settings.get().await().firstOrNull() ?: Settings()
            settings.googleCalendar = value
            settings.save().await()
        }
    }

    fun initGoogleCalendar(fragment: Fragment) {
        authorize(fragment, null)
    }

    fun setGoogleAccountName(fragment: Fragment, accountName: String) {
        authorize(fragment, accountName)
    }

    /**
     * Readies the calendar service. When the user must act first, the screen that asks is opened
     * (its answer comes back to the fragment as request 3); any other failure turns the setting off.
     */
    private fun authorize(fragment: Fragment, accountName: String?) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                googleCalendarManager.initialize(accountName)
                PrefManager.isGoogleAuthorized = true
            } catch (e: UserRecoverableAuthIOException) {
                withContext(Dispatchers.Main) {
                    val intent = e.intent
                    if (fragment.activity != null && intent != null) fragment.startActivityForResult(intent, REQUEST_AUTHORIZATION)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { setGoogleCalendar(false) }
            }
        }
    }

    /** Lists the device's calendars. */
    fun calendarInit(context: Context) {
        val resolver = context.applicationContext.contentResolver
        viewModelScope.launch(Dispatchers.IO) {
            val calendars = mutableListOf<CalendarsInstance>()
            resolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                arrayOf(
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                    CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    CalendarContract.Calendars.OWNER_ACCOUNT
                ),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    calendars.add(
                        CalendarsInstance(
                            cursor.getLong(0),
                            cursor.getString(1),
                            if (cursor.isNull(2)) "" else cursor.getInt(2).toString(),
                            cursor.getInt(3).toString(),
                            cursor.getString(4)
                        )
                    )
                }
            }
            calendarsViewModel.postValue(calendars)
        }
    }

    /** Imports a calendar the user turned on: shows its events and keeps a record of each. */
    fun eventInit(context: Context, calendarsInfo: CalendarsInfo) {
        loadEvents(context, calendarsInfo) { events ->
            val stored = CalendarEvent.get().await()
            events.filter { event ->
                stored.none {
                    it.googleCalendarEventId == event.googleCalendarEventId && it.googleCalendarId == event.googleCalendarId
                }
            }.distinctBy { it.googleCalendarEventId }.forEach { updateCalendarEvent(it, it).save().await() }
        }
    }

    /** Shows the events of a chosen calendar (calendars saved as turned off are skipped). */
    fun eventInitFromFragment(context: Context, calendarsInfo: CalendarsInfo) {
        if (calendarsInfo.boolean) loadEvents(context, calendarsInfo) {}
    }

    /**
     * Reads the calendar's events from a year ago to a year ahead (each repetition of a repeating
     * event is one task), shows them with those of the other chosen calendars, then runs [then].
     */
    private fun loadEvents(context: Context, calendarsInfo: CalendarsInfo, then: suspend (List<Task>) -> Unit) {
        val resolver = context.applicationContext.contentResolver
        viewModelScope.launch(Dispatchers.IO) {
            val now = Date()
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
                ContentUris.appendId(it, now.addDays(-365).time)
                ContentUris.appendId(it, now.addDays(365).time)
            }.build()
            val events = mutableListOf<Task>()
            resolver.query(
                uri,
                arrayOf(
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.ALL_DAY
                ),
                "${CalendarContract.Instances.CALENDAR_ID} = ?",
                arrayOf(calendarsInfo.id.toString()),
                CalendarContract.Instances.BEGIN
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val begin = cursor.getLong(3)
                    val allDay = cursor.getInt(5) != 0
                    events.add(Task(date = if (allDay) utcDay(begin) else Date(begin).removeTime()).apply {
                        googleCalendarEventId = cursor.getLong(0).toString()
                        googleCalendarId = calendarsInfo.calendarId
                        name = cursor.getString(1)
                        notes = cursor.getString(2)
                        importedEvent = true
                        isAllDay = allDay
                        if (!allDay) {
                            safeTime = Date(begin).toTimeString()
                            duration = ((cursor.getLong(4) - begin) / 60_000).toInt()
                        }
                    })
                }
            }
            withContext(Dispatchers.Main) {
                eventsByCalendar[calendarsInfo.id] = events
                postEvents()
            }
            then(events)
        }
    }

    /** An all-day event starts at midnight UTC: the same day here. */
    private fun utcDay(time: Long): Date {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = time }
        return Calendar.getInstance().apply {
            clear()
            set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH))
        }.time
    }

    private fun postEvents() {
        eventsViewModel.value = eventsByCalendar.values.flatten()
    }

    /** A calendar the user turned off: its events are no longer shown and their records go. */
    fun deleteById(calendarId: String?) {
        eventsByCalendar.entries.removeAll { entry -> entry.value.any { it.googleCalendarId == calendarId } }
        postEvents()
        viewModelScope.launch(Dispatchers.IO) {
            CalendarEvent.get().await().filter { it.googleCalendarId == calendarId }.forEach { it.delete().await() }
        }
    }

    /** Import turned off: deletes the imported events kept as tasks and the records of all events. */
    fun removeGoogleCalendarEvents() {
        viewModelScope.launch(Dispatchers.IO) {
            Task.get().await().filter { it.importedEvent }.forEach { it.delete().await() }
            CalendarEvent.get().await().forEach { it.delete().await() }
        }
    }

    /** Forgets the calendars and events read so far. */
    fun clearAllData() {
        eventsByCalendar.clear()
        postEvents()
        calendarsViewModel.value = emptyList()
    }

    companion object {
        /** The request CalendarsFragment takes the authorization answer under. */
        private const val REQUEST_AUTHORIZATION = 3
    }
}
