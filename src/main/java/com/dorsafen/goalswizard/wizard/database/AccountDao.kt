/*
 * Room dao for the account table: it gives the table-naming queries BaseDao leaves open, and its
 * findLive names Account, so Room re-runs that LiveData when account changes.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.Account

@Dao
interface AccountDao : BaseDao<Account> {

    @Query("SELECT * FROM account")
    override fun get(): List<Account>

    @Query("SELECT * FROM account")
    override fun getLive(): LiveData<List<Account>>

    /**
     * Matches on objectId; null when no row has it.
     */
    @Query("SELECT * FROM account WHERE objectId = :id")
    override fun findById(id: Long): Account?

    @RawQuery(observedEntities = [Account::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<Account>>
}
