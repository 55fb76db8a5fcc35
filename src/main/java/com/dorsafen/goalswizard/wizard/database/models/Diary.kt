package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "diary")
class Diary : DataModel() {

    companion object {
        val live: LiveData<List<Diary>>
            get() = DAL.getInstance().get(Diary::class).getLive()
        fun get(): Deferred<List<Diary>> = DAL.getInstance().get(Diary::class).get()
        fun find(query: SupportSQLiteQuery): Deferred<List<Diary>> = DAL.getInstance().get(Diary::class).find(query)
    }
}
