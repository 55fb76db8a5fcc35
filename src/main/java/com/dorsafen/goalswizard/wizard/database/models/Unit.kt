package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A unit a goal or activity target is measured in. */
@Entity(tableName = "unit")
class Unit : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var name: String? = null
    var category: String? = null
    var isDefault: Boolean = false

    companion object : ModelCompanion<Unit>(Unit::class)
}
