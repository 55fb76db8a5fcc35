/*
 * Room dao for the newLifeChart table, separate from chart; NewLifeChart is the last kind in
 * SyncAdapter's sendOrder and getOrder.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.newlifechart.NewLifeChart

@Dao
interface NewLifeChartDao : BaseDao<NewLifeChart> {

    /**
     * All rows, unfiltered.
     */
    @Query("SELECT * FROM newLifeChart")
    override fun get(): List<NewLifeChart>

    @Query("SELECT * FROM newLifeChart")
    override fun getLive(): LiveData<List<NewLifeChart>>

    /**
     * Matches on objectId; Room gives null when no row matches.
     */
    @Query("SELECT * FROM newLifeChart WHERE objectId = :id")
    override fun findById(id: Long): NewLifeChart?

    @RawQuery(observedEntities = [NewLifeChart::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<NewLifeChart>>
}
