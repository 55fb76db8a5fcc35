/*
 * Room queries over the subTasks table for BaseDao; the observedEntities on findLive make its
 * LiveData re-query whenever SubTasks rows change, which BaseDao's plain find does not.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.SubTasks

@Dao
interface SubTasksDao : BaseDao<SubTasks> {

    /**
     * Every row, with no account filter.
     */
    @Query("SELECT * FROM subTasks")
    override fun get(): List<SubTasks>

    @Query("SELECT * FROM subTasks")
    override fun getLive(): LiveData<List<SubTasks>>

    @Query("SELECT * FROM subTasks WHERE objectId = :id")
    override fun findById(id: Long): SubTasks?

    @RawQuery(observedEntities = [SubTasks::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<SubTasks>>
}
