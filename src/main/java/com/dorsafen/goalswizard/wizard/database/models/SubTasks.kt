package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "subTasks")
class SubTasks : DataModel() {

    companion object {
        val live: LiveData<List<SubTasks>>
            get() = DAL.getInstance().get(SubTasks::class).getLive()
    }
}
