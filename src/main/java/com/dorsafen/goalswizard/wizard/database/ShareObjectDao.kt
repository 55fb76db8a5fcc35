/*
 * Room dao for the shareObject table; in SyncAdapter's sendOrder share objects go after
 * collaborators.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.ShareObject

@Dao
interface ShareObjectDao : BaseDao<ShareObject> {

    @Query("SELECT * FROM shareObject")
    override fun get(): List<ShareObject>

    /**
     * LiveData of the whole table, refreshed when Room sees shareObject change.
     */
    @Query("SELECT * FROM shareObject")
    override fun getLive(): LiveData<List<ShareObject>>

    /**
     * Null when no share object has this objectId.
     */
    @Query("SELECT * FROM shareObject WHERE objectId = :id")
    override fun findById(id: Long): ShareObject?

    @RawQuery(observedEntities = [ShareObject::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<ShareObject>>
}
