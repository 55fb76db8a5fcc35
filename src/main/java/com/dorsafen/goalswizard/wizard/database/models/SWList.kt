package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "swList")
class SWList : DataModel() {

    companion object {
        val live: LiveData<List<SWList>>
            get() = DAL.getInstance().get(SWList::class).getLive()
        fun getLive(): LiveData<List<SWList>> = DAL.getInstance().get(SWList::class).getLive()
    }
}
