/*
 * Room queries over the unitType table for BaseDao; no SyncAdapter.Type maps to unitType, so
 * SyncAdapter.sync neither writes nor prunes these rows.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.UnitType

@Dao
interface UnitTypeDao : BaseDao<UnitType> {

    @Query("SELECT * FROM unitType")
    override fun get(): List<UnitType>

    @Query("SELECT * FROM unitType")
    override fun getLive(): LiveData<List<UnitType>>

    /**
     * Null when no row has the given objectId.
     */
    @Query("SELECT * FROM unitType WHERE objectId = :id")
    override fun findById(id: Long): UnitType?

    @RawQuery(observedEntities = [UnitType::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<UnitType>>
}
