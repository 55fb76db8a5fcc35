/*
 * Room dao for the goalSettings table, read through the three fixed queries below and findLive,
 * whose raw query names GoalSettings so the LiveData follows that table.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.GoalSettings

@Dao
interface GoalSettingsDao : BaseDao<GoalSettings> {

    @Query("SELECT * FROM goalSettings")
    override fun get(): List<GoalSettings>

    @Query("SELECT * FROM goalSettings")
    override fun getLive(): LiveData<List<GoalSettings>>

    /**
     * Room returns the first matching row, or null when none matches.
     */
    @Query("SELECT * FROM goalSettings WHERE objectId = :id")
    override fun findById(id: Long): GoalSettings?

    @RawQuery(observedEntities = [GoalSettings::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<GoalSettings>>
}
