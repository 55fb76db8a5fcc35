package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "goalProgress")
class GoalProgress : DataModel() {

    companion object {
        val live: LiveData<List<GoalProgress>>
            get() = DAL.getInstance().get(GoalProgress::class).getLive()
        fun getLive(): LiveData<List<GoalProgress>> = DAL.getInstance().get(GoalProgress::class).getLive()
        fun findLive(query: SupportSQLiteQuery): LiveData<List<GoalProgress>> = DAL.getInstance().get(GoalProgress::class).findLive(query)
    }
}
