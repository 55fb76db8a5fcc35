/*
 * Queries for the unit table, which SyncAdapter maps the Units kind onto by a special case rather
 * than by its name; Unit here is the imported model class, not kotlin.Unit.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Unit

@Dao
interface UnitDao : BaseDao<Unit> {

    @Query("SELECT * FROM unit")
    override fun get(): List<Unit>

    @Query("SELECT * FROM unit")
    override fun getLive(): LiveData<List<Unit>>

    /**
     * Null for an unknown id.
     */
    @Query("SELECT * FROM unit WHERE objectId = :id")
    override fun findById(id: Long): Unit?

    @RawQuery(observedEntities = [Unit::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Unit>>
}
