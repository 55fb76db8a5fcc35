package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/** A note category; strId names the built-in ones ("note", "concern", ...). */
@Entity(tableName = "noteType")
class NoteType : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var strId: String? = null
    var name: String? = null
    var nameForMorningThoughts: String? = null
    var isDefault: Boolean = false

    @Ignore
    var notes: MutableList<Note> = mutableListOf()

    companion object : ModelCompanion<NoteType>(NoteType::class)
}
