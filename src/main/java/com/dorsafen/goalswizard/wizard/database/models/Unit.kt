package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "unit")
class Unit : DataModel() {

    companion object {
        val live: LiveData<List<Unit>>
            get() = DAL.getInstance().get(Unit::class).getLive()
        fun getLive(): LiveData<List<Unit>> = DAL.getInstance().get(Unit::class).getLive()
        fun get(): Deferred<List<Unit>> = DAL.getInstance().get(Unit::class).get()
    }
}
