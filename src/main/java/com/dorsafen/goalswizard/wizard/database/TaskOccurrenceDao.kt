/*
 * Room reads over the taskOccurrence table, which is the name SyncAdapter derives from the
 * TaskOccurrence kind by lower-casing its first letter; these queries depend on that name staying
 * the same.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

@Dao
interface TaskOccurrenceDao : BaseDao<TaskOccurrence> {

    @Query("SELECT * FROM taskOccurrence")
    override fun get(): List<TaskOccurrence>

    @Query("SELECT * FROM taskOccurrence")
    override fun getLive(): LiveData<List<TaskOccurrence>>

    /**
     * Null when no occurrence has that objectId.
     */
    @Query("SELECT * FROM taskOccurrence WHERE objectId = :id")
    override fun findById(id: Long): TaskOccurrence?

    @RawQuery(observedEntities = [TaskOccurrence::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<TaskOccurrence>>
}
