/*
 * Room dao for the pending server operations that SyncAdapter turns into objects to send and keeps
 * from being overwritten or deleted during a get.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.NetworkOperation

@Dao
interface NetworkOperationDao : BaseDao<NetworkOperation> {

    /**
     * Unlike the other daos, sorted by ascending objectId, so callers see operations in a fixed
     * order.
     */
    @Query("SELECT * FROM networkOperation ORDER BY objectId")
    override fun get(): List<NetworkOperation>

    /**
     * Same order as get.
     */
    @Query("SELECT * FROM networkOperation ORDER BY objectId")
    override fun getLive(): LiveData<List<NetworkOperation>>

    @Query("SELECT * FROM networkOperation WHERE objectId = :id")
    override fun findById(id: Long): NetworkOperation?

    @RawQuery(observedEntities = [NetworkOperation::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<NetworkOperation>>
}
