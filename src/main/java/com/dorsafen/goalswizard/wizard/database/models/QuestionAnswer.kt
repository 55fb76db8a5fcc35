package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "questionAnswer")
class QuestionAnswer : DataModel() {

    companion object {
        fun findLive(query: SupportSQLiteQuery): LiveData<List<QuestionAnswer>> = DAL.getInstance().get(QuestionAnswer::class).findLive(query)
        fun find(query: SupportSQLiteQuery): Deferred<List<QuestionAnswer>> = DAL.getInstance().get(QuestionAnswer::class).find(query)
    }
}
