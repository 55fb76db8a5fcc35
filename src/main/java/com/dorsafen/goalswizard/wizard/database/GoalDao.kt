/*
 * Room dao for the goal table; in SyncAdapter's getOrder the goal list is applied after goalType,
 * units, taskType, noteType and tag.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Goal

@Dao
interface GoalDao : BaseDao<Goal> {

    @Query("SELECT * FROM goal")
    override fun get(): List<Goal>

    @Query("SELECT * FROM goal")
    override fun getLive(): LiveData<List<Goal>>

    /**
     * Null when no goal has this objectId.
     */
    @Query("SELECT * FROM goal WHERE objectId = :id")
    override fun findById(id: Long): Goal?

    @RawQuery(observedEntities = [Goal::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Goal>>
}
