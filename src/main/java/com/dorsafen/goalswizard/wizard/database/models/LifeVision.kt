package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The user's life vision record, synced as the LifeVision kind. */
@Entity(tableName = "lifeVision")
class LifeVision : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0
}
