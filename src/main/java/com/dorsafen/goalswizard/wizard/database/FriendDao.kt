/*
 * Room dao for SWFriend rows, kept in the swFriend table, which has no kind in SyncAdapter's Type
 * list.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.SWFriend

@Dao
interface FriendDao : BaseDao<SWFriend> {

    @Query("SELECT * FROM swFriend")
    override fun get(): List<SWFriend>

    /**
     * LiveData that Room re-queries whenever swFriend changes.
     */
    @Query("SELECT * FROM swFriend")
    override fun getLive(): LiveData<List<SWFriend>>

    @Query("SELECT * FROM swFriend WHERE objectId = :id")
    override fun findById(id: Long): SWFriend?

    @RawQuery(observedEntities = [SWFriend::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<SWFriend>>
}
