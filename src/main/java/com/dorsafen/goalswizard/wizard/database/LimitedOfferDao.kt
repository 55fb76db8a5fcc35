/*
 * Room dao for limitedOffer rows, a table with no kind in SyncAdapter's Type list, so
 * SyncAdapter's sync neither writes nor deletes it.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer

@Dao
interface LimitedOfferDao : BaseDao<LimitedOffer> {

    @Query("SELECT * FROM limitedOffer")
    override fun get(): List<LimitedOffer>

    @Query("SELECT * FROM limitedOffer")
    override fun getLive(): LiveData<List<LimitedOffer>>

    /**
     * Null when no offer has this objectId.
     */
    @Query("SELECT * FROM limitedOffer WHERE objectId = :id")
    override fun findById(id: Long): LimitedOffer?

    @RawQuery(observedEntities = [LimitedOffer::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<LimitedOffer>>
}
