/*
 * Room dao for the calendarEvent table; it supplies the queries BaseDao declares per table, and
 * findLive lists CalendarEvent so its LiveData refreshes when that table changes.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent

@Dao
interface CalendarEventDao : BaseDao<CalendarEvent> {

    @Query("SELECT * FROM calendarEvent")
    override fun get(): List<CalendarEvent>

    /**
     * Emits the whole table again after each change Room sees to calendarEvent.
     */
    @Query("SELECT * FROM calendarEvent")
    override fun getLive(): LiveData<List<CalendarEvent>>

    @Query("SELECT * FROM calendarEvent WHERE objectId = :id")
    override fun findById(id: Long): CalendarEvent?

    @RawQuery(observedEntities = [CalendarEvent::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<CalendarEvent>>
}
