package com.dorsafen.goalswizard.wizard.database.models

import androidx.lifecycle.LiveData
import androidx.room.Entity
import com.dorsafen.goalswizard.wizard.DAL

@Entity(tableName = "swListItem")
class SWListItem : DataModel() {

    companion object {
        fun getLive(): LiveData<List<SWListItem>> = DAL.getInstance().get(SWListItem::class).getLive()
    }
}
