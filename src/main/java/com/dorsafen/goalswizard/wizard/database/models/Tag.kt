package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A tag the user puts on activities, diary entries and notes. */
@Entity(tableName = "tag")
class Tag : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var name: String? = null
    var color: String = ""

    operator fun component1() = name

    companion object : ModelCompanion<Tag>(Tag::class)
}
