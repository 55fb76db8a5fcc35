package com.dorsafen.goalswizard.wizard.database.calendarEvent

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.ModelCompanion
import java.util.Date

/**
 * What an imported Google calendar event and its local task looked like at the last sync (the
 * google* and task* fields), kept locally so the next sync can tell which side changed since.
 */
@Entity(tableName = "calendarEvent")
class CalendarEvent : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var googleCalendarEventId: String? = null
    var googleCalendarId: String? = null

    var googleName: String? = null
    var googleDate: Date? = null
    var googleNotes: String? = null
    var googleTime: String? = null
    var googleDuration: Int = 0
    var googleIsRecurring: Boolean = false
    var googleScheduleDate: Date? = null
    var googleRepeatCount: Int = 0
    var googleRepeatType: String? = null
    var googleRepetitionInterval: Int = 0
    var googleRepeatDays: String? = null
    var googleMonths: String? = null
    var googleEndDate: Date? = null

    var taskName: String? = null
    var taskDate: Date? = null
    var taskNotes: String? = null
    var taskTime: String? = null
    var taskDuration: Int = 0
    var taskIsRecurring: Boolean = false
    var taskScheduleDate: Date? = null
    var taskRepeatCount: Int = 0
    var taskRepeatType: String? = null
    var taskRepetitionInterval: Int = 0
    var taskRepeatDays: String? = null
    var taskMonths: String? = null
    var taskEndDate: Date? = null

    companion object : ModelCompanion<CalendarEvent>(CalendarEvent::class)
}
