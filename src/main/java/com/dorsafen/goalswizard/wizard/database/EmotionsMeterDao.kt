/*
 * Room dao for the emotionsMeter table, whose name matches the key SyncAdapter gives the
 * EmotionsMeter kind, so its table and list key are the same text.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.emotionsmeter.EmotionsMeter

@Dao
interface EmotionsMeterDao : BaseDao<EmotionsMeter> {

    /**
     * No WHERE or ORDER BY: all rows, in SQLite's order.
     */
    @Query("SELECT * FROM emotionsMeter")
    override fun get(): List<EmotionsMeter>

    @Query("SELECT * FROM emotionsMeter")
    override fun getLive(): LiveData<List<EmotionsMeter>>

    @Query("SELECT * FROM emotionsMeter WHERE objectId = :id")
    override fun findById(id: Long): EmotionsMeter?

    @RawQuery(observedEntities = [EmotionsMeter::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<EmotionsMeter>>
}
