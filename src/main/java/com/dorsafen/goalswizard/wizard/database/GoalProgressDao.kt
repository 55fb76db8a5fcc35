/*
 * Room dao for the goalProgress table; in SyncAdapter's getOrder its list is applied after the
 * goal and task lists, and it keeps BaseDao's shape unchanged.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress

@Dao
interface GoalProgressDao : BaseDao<GoalProgress> {

    @Query("SELECT * FROM goalProgress")
    override fun get(): List<GoalProgress>

    /**
     * Re-emits the full table on each change Room tracks.
     */
    @Query("SELECT * FROM goalProgress")
    override fun getLive(): LiveData<List<GoalProgress>>

    @Query("SELECT * FROM goalProgress WHERE objectId = :id")
    override fun findById(id: Long): GoalProgress?

    @RawQuery(observedEntities = [GoalProgress::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<GoalProgress>>
}
