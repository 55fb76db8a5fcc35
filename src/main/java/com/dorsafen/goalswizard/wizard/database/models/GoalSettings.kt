package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "goalSettings")
class GoalSettings : DataModel() {

    companion object {
        fun findLive(query: SupportSQLiteQuery): LiveData<List<GoalSettings>> = DAL.getInstance().get(GoalSettings::class).findLive(query)
    }
}
