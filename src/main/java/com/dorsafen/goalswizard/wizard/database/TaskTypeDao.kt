/*
 * Holds the taskType table's queries for BaseDao; findLive is annotated here because only the
 * concrete dao can name the entity whose changes should refresh its LiveData.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.TaskType

@Dao
interface TaskTypeDao : BaseDao<TaskType> {

    @Query("SELECT * FROM taskType")
    override fun get(): List<TaskType>

    @Query("SELECT * FROM taskType")
    override fun getLive(): LiveData<List<TaskType>>

    /**
     * Null if the objectId is absent.
     */
    @Query("SELECT * FROM taskType WHERE objectId = :id")
    override fun findById(id: Long): TaskType?

    @RawQuery(observedEntities = [TaskType::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<TaskType>>
}
