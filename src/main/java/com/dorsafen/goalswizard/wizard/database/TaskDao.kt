/*
 * Supplies the task table's reads for BaseDao; insert, update and delete come from BaseDao's Room
 * annotations, so only the queries that name the table live here.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Task

@Dao
interface TaskDao : BaseDao<Task> {

    @Query("SELECT * FROM task")
    override fun get(): List<Task>

    /**
     * Posts a fresh list whenever the task table changes.
     */
    @Query("SELECT * FROM task")
    override fun getLive(): LiveData<List<Task>>

    @Query("SELECT * FROM task WHERE objectId = :id")
    override fun findById(id: Long): Task?

    @RawQuery(observedEntities = [Task::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Task>>
}
