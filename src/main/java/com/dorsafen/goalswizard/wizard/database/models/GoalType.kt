package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

@Entity(tableName = "goalType")
class GoalType : DataModel() {

    companion object {
        val live: LiveData<List<GoalType>>
            get() = DAL.getInstance().get(GoalType::class).getLive()
        fun getLive(): LiveData<List<GoalType>> = DAL.getInstance().get(GoalType::class).getLive()
        fun findById(objectId: Long): Deferred<GoalType?> = DAL.getInstance().get(GoalType::class).findById(objectId)
    }
}
