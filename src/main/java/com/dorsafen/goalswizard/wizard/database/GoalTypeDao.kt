/*
 * Room dao for the goalType table, the first kind in SyncAdapter's sendOrder, so goal types reach
 * the server before goals.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.GoalType

@Dao
interface GoalTypeDao : BaseDao<GoalType> {

    /**
     * All goal types, in no set order.
     */
    @Query("SELECT * FROM goalType")
    override fun get(): List<GoalType>

    @Query("SELECT * FROM goalType")
    override fun getLive(): LiveData<List<GoalType>>

    @Query("SELECT * FROM goalType WHERE objectId = :id")
    override fun findById(id: Long): GoalType?

    @RawQuery(observedEntities = [GoalType::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<GoalType>>
}
