package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A life chart record, synced as the LifeChart kind. */
@Entity(tableName = "chart")
class Chart : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0
}
