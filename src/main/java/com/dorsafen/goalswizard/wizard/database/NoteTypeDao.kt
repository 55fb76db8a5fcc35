/*
 * Room dao for the noteType table, whose kind SyncAdapter sends and applies before notes.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.NoteType

@Dao
interface NoteTypeDao : BaseDao<NoteType> {

    @Query("SELECT * FROM noteType")
    override fun get(): List<NoteType>

    /**
     * LiveData that Room re-runs whenever noteType changes.
     */
    @Query("SELECT * FROM noteType")
    override fun getLive(): LiveData<List<NoteType>>

    /**
     * Null when the objectId is absent.
     */
    @Query("SELECT * FROM noteType WHERE objectId = :id")
    override fun findById(id: Long): NoteType?

    @RawQuery(observedEntities = [NoteType::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<NoteType>>
}
