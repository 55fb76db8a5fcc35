package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "taskOccurrence")
class TaskOccurrence : DataModel() {

    companion object {
        val live: LiveData<List<TaskOccurrence>>
            get() = DAL.getInstance().get(TaskOccurrence::class).getLive()
    }
}
