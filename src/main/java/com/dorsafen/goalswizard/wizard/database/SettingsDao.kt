/*
 * Room dao for the settings table, whose rows SyncAdapter's Settings kind replaces by objectId
 * during a get.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Settings

@Dao
interface SettingsDao : BaseDao<Settings> {

    /**
     * Returns every settings row; nothing here filters by account.
     */
    @Query("SELECT * FROM settings")
    override fun get(): List<Settings>

    @Query("SELECT * FROM settings")
    override fun getLive(): LiveData<List<Settings>>

    /**
     * Null when no row has this objectId.
     */
    @Query("SELECT * FROM settings WHERE objectId = :id")
    override fun findById(id: Long): Settings?

    @RawQuery(observedEntities = [Settings::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Settings>>
}
