/*
 * Room dao for the reminder table; beyond BaseDao's set it finds rows by reminderId, a column
 * apart from objectId.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Reminder

@Dao
interface ReminderDao : BaseDao<Reminder> {

    @Query("SELECT * FROM reminder")
    override fun get(): List<Reminder>

    @Query("SELECT * FROM reminder")
    override fun getLive(): LiveData<List<Reminder>>

    @Query("SELECT * FROM reminder WHERE objectId = :id")
    override fun findById(id: Long): Reminder?

    @RawQuery(observedEntities = [Reminder::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Reminder>>

    /**
     * Returns a list, empty when none match; the query does not limit it to one row.
     */
    @Query("SELECT * FROM reminder WHERE reminderId = :reminderId")
    fun findByReminderId(reminderId: Int): List<Reminder>
}
