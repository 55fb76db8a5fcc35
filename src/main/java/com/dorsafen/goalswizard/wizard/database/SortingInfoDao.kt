/*
 * Binds the BaseDao contract to the sortingInfo table, the same table SyncAdapter fills for the
 * SortingInfo kind, so renaming it here means changing SyncAdapter.table too.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo

@Dao
interface SortingInfoDao : BaseDao<SortingInfo> {

    @Query("SELECT * FROM sortingInfo")
    override fun get(): List<SortingInfo>

    @Query("SELECT * FROM sortingInfo")
    override fun getLive(): LiveData<List<SortingInfo>>

    /**
     * Yields null when no row carries that objectId.
     */
    @Query("SELECT * FROM sortingInfo WHERE objectId = :id")
    override fun findById(id: Long): SortingInfo?

    @RawQuery(observedEntities = [SortingInfo::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<SortingInfo>>
}
