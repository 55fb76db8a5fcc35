/*
 * Room dao for the diary table: get and getLive read every row, findById one row by objectId, and
 * findLive runs a built query observed on Diary.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Diary

@Dao
interface DiaryDao : BaseDao<Diary> {

    @Query("SELECT * FROM diary")
    override fun get(): List<Diary>

    @Query("SELECT * FROM diary")
    override fun getLive(): LiveData<List<Diary>>

    /**
     * Returns null rather than throwing when the id is absent.
     */
    @Query("SELECT * FROM diary WHERE objectId = :id")
    override fun findById(id: Long): Diary?

    @RawQuery(observedEntities = [Diary::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Diary>>
}
