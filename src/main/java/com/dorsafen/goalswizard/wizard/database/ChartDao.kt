/*
 * Room dao for the chart table, the same table SyncAdapter fills for the LifeChart kind, so rows a
 * sync applies are read here.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Chart

@Dao
interface ChartDao : BaseDao<Chart> {

    @Query("SELECT * FROM chart")
    override fun get(): List<Chart>

    @Query("SELECT * FROM chart")
    override fun getLive(): LiveData<List<Chart>>

    /**
     * Null when no chart row has this objectId.
     */
    @Query("SELECT * FROM chart WHERE objectId = :id")
    override fun findById(id: Long): Chart?

    @RawQuery(observedEntities = [Chart::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Chart>>
}
