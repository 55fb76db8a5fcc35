/*
 * Room dao for the collaborator table, which SyncAdapter's Collaborator kind also writes by raw
 * SQL; insert, update and delete come from BaseDao.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

@Dao
interface CollaboratorDao : BaseDao<Collaborator> {

    /**
     * Returns every row, unfiltered and in no set order.
     */
    @Query("SELECT * FROM collaborator")
    override fun get(): List<Collaborator>

    @Query("SELECT * FROM collaborator")
    override fun getLive(): LiveData<List<Collaborator>>

    @Query("SELECT * FROM collaborator WHERE objectId = :id")
    override fun findById(id: Long): Collaborator?

    @RawQuery(observedEntities = [Collaborator::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Collaborator>>
}
