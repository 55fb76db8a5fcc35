/*
 * Gives the tag table its BaseDao queries: whole-table reads, live or not, and a lookup by
 * objectId.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Tag

@Dao
interface TagDao : BaseDao<Tag> {

    @Query("SELECT * FROM tag")
    override fun get(): List<Tag>

    @Query("SELECT * FROM tag")
    override fun getLive(): LiveData<List<Tag>>

    /**
     * Null when the id matches no row; objectId is also the key SyncAdapter matches tag rows by.
     */
    @Query("SELECT * FROM tag WHERE objectId = :id")
    override fun findById(id: Long): Tag?

    @RawQuery(observedEntities = [Tag::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Tag>>
}
