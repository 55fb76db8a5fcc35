package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A kind of units (length, time, ...), stored locally only. */
@Entity(tableName = "unitType")
class UnitType : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var name: String? = null

    companion object : ModelCompanion<UnitType>(UnitType::class)
}
