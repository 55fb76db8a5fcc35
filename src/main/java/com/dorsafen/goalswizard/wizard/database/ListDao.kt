/*
 * Room dao for SWList rows in the swList table, the table SyncAdapter maps the List kind to while
 * its JSON key stays list.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.SWList

@Dao
interface ListDao : BaseDao<SWList> {

    /**
     * Every list, unfiltered and unordered.
     */
    @Query("SELECT * FROM swList")
    override fun get(): List<SWList>

    @Query("SELECT * FROM swList")
    override fun getLive(): LiveData<List<SWList>>

    @Query("SELECT * FROM swList WHERE objectId = :id")
    override fun findById(id: Long): SWList?

    @RawQuery(observedEntities = [SWList::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<SWList>>
}
