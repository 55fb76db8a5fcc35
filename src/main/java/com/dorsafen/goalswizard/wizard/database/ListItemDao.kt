/*
 * Room dao for SWListItem rows in swListItem, where SyncAdapter puts ListItem objects; those come
 * after List in getOrder, so items are applied after their lists.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.SWListItem

@Dao
interface ListItemDao : BaseDao<SWListItem> {

    @Query("SELECT * FROM swListItem")
    override fun get(): List<SWListItem>

    @Query("SELECT * FROM swListItem")
    override fun getLive(): LiveData<List<SWListItem>>

    /**
     * Null when no item has this objectId.
     */
    @Query("SELECT * FROM swListItem WHERE objectId = :id")
    override fun findById(id: Long): SWListItem?

    @RawQuery(observedEntities = [SWListItem::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<SWListItem>>
}
