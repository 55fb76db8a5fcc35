package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "noteType")
class NoteType : DataModel() {

    companion object {
        val live: LiveData<List<NoteType>>
            get() = DAL.getInstance().get(NoteType::class).getLive()
        fun findLive(query: SupportSQLiteQuery): LiveData<List<NoteType>> = DAL.getInstance().get(NoteType::class).findLive(query)
    }
}
