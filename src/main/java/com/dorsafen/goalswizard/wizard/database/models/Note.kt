package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "note")
class Note : DataModel() {

    companion object {
        val live: LiveData<List<Note>>
            get() = DAL.getInstance().get(Note::class).getLive()
        fun get(): Deferred<List<Note>> = DAL.getInstance().get(Note::class).get()
        fun find(query: SupportSQLiteQuery): Deferred<List<Note>> = DAL.getInstance().get(Note::class).find(query)
    }
}
