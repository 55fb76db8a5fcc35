package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import androidx.sqlite.db.SupportSQLiteQuery
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "sortingInfo")
class SortingInfo : DataModel() {

    companion object {
        val live: LiveData<List<SortingInfo>>
            get() = DAL.getInstance().get(SortingInfo::class).getLive()
        fun findLive(query: SupportSQLiteQuery): LiveData<List<SortingInfo>> = DAL.getInstance().get(SortingInfo::class).findLive(query)
    }
}
