/*
 * Room dao for the file table; File here is the model class of that name, not java.io.File.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.File

@Dao
interface FileDao : BaseDao<File> {

    @Query("SELECT * FROM file")
    override fun get(): List<File>

    @Query("SELECT * FROM file")
    override fun getLive(): LiveData<List<File>>

    /**
     * Looks up by objectId, the column SyncAdapter also matches rows on; null when absent.
     */
    @Query("SELECT * FROM file WHERE objectId = :id")
    override fun findById(id: Long): File?

    @RawQuery(observedEntities = [File::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<File>>
}
