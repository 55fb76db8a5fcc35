/*
 * Room dao for the questionAnswer table, which SyncAdapter maps the Question kind to while the
 * server's list key stays question.
 */
package com.dorsafen.goalswizard.wizard.database

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.database.models.QuestionAnswer

@Dao
interface QuestionAnswerDao : BaseDao<QuestionAnswer> {

    @Query("SELECT * FROM questionAnswer")
    override fun get(): List<QuestionAnswer>

    @Query("SELECT * FROM questionAnswer")
    override fun getLive(): LiveData<List<QuestionAnswer>>

    /**
     * Room returns the first match, or null when no row has this objectId.
     */
    @Query("SELECT * FROM questionAnswer WHERE objectId = :id")
    override fun findById(id: Long): QuestionAnswer?

    @RawQuery(observedEntities = [QuestionAnswer::class])
    override fun findLive(query: SupportSQLiteQuery): LiveData<List<QuestionAnswer>>
}
