/*
 * Serves a fixed set of calendars and events to the app's calendar queries in Robolectric tests. A
 * test calls install, which refills the shared lists in the companion object and registers the
 * provider under the calendar authority. query then reads those lists, choosing the table by the
 * URI's first path segment. It fills only the columns the caller projects. Instance rows are the
 * events of one calendar whose begin falls in the URI's range, sorted by begin. insert, delete and
 * update change nothing and report no result.
 */
package com.dorsafen.goalswizard.calendar

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import org.robolectric.Robolectric

/**
 * The device's calendar provider in a test: the calendars and events a test puts on the device, answered to the
 * queries the app makes (calendars; event instances of one calendar between two times).
 */
class DeviceCalendar : ContentProvider() {

    class Calendar(val id: Long, val name: String, val accessLevel: Int, val account: String)
    /**
     * begin is the value the instances time-range filter checks and the sort key; end is only
     * returned.
     */
    class Event(val id: Long, val calendarId: Long, val title: String, val begin: Long, val end: Long)

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // The cursor's columns are exactly the caller's projection, so a projection is required
        // whenever there are rows to add (see projection!! below).
        val cursor = MatrixCursor(projection)
        // Only "calendars" and "instances" are answered; any other first segment gives the empty
        // cursor. A URI with no path segments throws on first().
        when (uri.pathSegments.first()) {
            "calendars" -> calendars.forEach { c ->
                cursor.addRow(projection!!.map { column ->
                    when (column) {
                        CalendarContract.Calendars._ID -> c.id
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME -> c.name
                        // Calendar has no colour field, so every calendar reports this same value;
                        // projected columns not named in these branches come back null.
                        CalendarContract.Calendars.CALENDAR_COLOR -> 0xFF3366CC.toInt()
                        CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL -> c.accessLevel
                        CalendarContract.Calendars.OWNER_ACCOUNT -> c.account
                        else -> null
                    }
                })
            }
            "instances" -> {
                // Instance URIs take the form instances/when/<from>/<to>, so segments 2 and 3 are
                // the bounds. With instances/when/100/200, events beginning at 100 through 200 are
                // kept, both ends included.
                val from = uri.pathSegments[2].toLong()
                val to = uri.pathSegments[3].toLong()
                // The calendar id comes from the first selection argument, whatever the selection
                // text says. With no arguments it is null, and no event matches, since
                // Event.calendarId is a non-null Long.
                val calendarId = selectionArgs?.firstOrNull()?.toLong()
                // Only begin is tested against the range, so an event that starts before from but
                // ends inside it is not returned.
                events.filter { it.calendarId == calendarId && it.begin in from..to }.sortedBy { it.begin }.forEach { e ->
                    cursor.addRow(projection!!.map { column ->
                        when (column) {
                            CalendarContract.Instances.EVENT_ID -> e.id
                            CalendarContract.Instances.TITLE -> e.title
                            // Every instance has an empty description and is never all-day (0).
                            CalendarContract.Instances.DESCRIPTION -> ""
                            CalendarContract.Instances.BEGIN -> e.begin
                            CalendarContract.Instances.END -> e.end
                            CalendarContract.Instances.ALL_DAY -> 0
                            else -> null
                        }
                    })
                }
            }
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * These lists are shared by every instance of the provider and by every test in the JVM;
         * install replaces their contents rather than adding to them.
         */
        val calendars = mutableListOf<Calendar>()
        val events = mutableListOf<Event>()

        /** Puts the calendars and events on the device. */
        fun install(calendars: List<Calendar>, events: List<Event>) {
            this.calendars.apply { clear(); addAll(calendars) }
            this.events.apply { clear(); addAll(events) }
            // Creates and registers a provider of this class for CalendarContract.AUTHORITY, so
            // the app's ContentResolver queries for calendar URIs reach query above.
            Robolectric.setupContentProvider(DeviceCalendar::class.java, CalendarContract.AUTHORITY)
        }
    }
}
