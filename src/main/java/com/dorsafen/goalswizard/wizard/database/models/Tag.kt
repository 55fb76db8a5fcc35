package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "tag")
class Tag : DataModel() {

    companion object {
        val live: LiveData<List<Tag>>
            get() = DAL.getInstance().get(Tag::class).getLive()
        fun getLive(): LiveData<List<Tag>> = DAL.getInstance().get(Tag::class).getLive()
        fun get(): Deferred<List<Tag>> = DAL.getInstance().get(Tag::class).get()
    }
}
