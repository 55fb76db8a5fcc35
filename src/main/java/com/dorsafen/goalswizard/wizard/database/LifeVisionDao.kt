/*
 * Room dao for the lifeVision table; its name equals SyncAdapter's default table for the
 * LifeVision kind, the kind's name with a lower-case first letter.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.LifeVision

@Dao
interface LifeVisionDao : BaseDao<LifeVision> {

    @Query("SELECT * FROM lifeVision")
    override fun get(): List<LifeVision>

    /**
     * LiveData; Room refreshes it after writes to lifeVision.
     */
    @Query("SELECT * FROM lifeVision")
    override fun getLive(): LiveData<List<LifeVision>>

    @Query("SELECT * FROM lifeVision WHERE objectId = :id")
    override fun findById(id: Long): LifeVision?

    @RawQuery(observedEntities = [LifeVision::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<LifeVision>>
}
