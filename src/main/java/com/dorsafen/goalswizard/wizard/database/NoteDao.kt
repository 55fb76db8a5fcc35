/*
 * Room dao for the note table; a sync applies notes after noteType in SyncAdapter's getOrder.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Note

@Dao
interface NoteDao : BaseDao<Note> {

    /**
     * All notes, in no set order.
     */
    @Query("SELECT * FROM note")
    override fun get(): List<Note>

    @Query("SELECT * FROM note")
    override fun getLive(): LiveData<List<Note>>

    /**
     * Null when no note has this objectId.
     */
    @Query("SELECT * FROM note WHERE objectId = :id")
    override fun findById(id: Long): Note?

    @RawQuery(observedEntities = [Note::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Note>>
}
