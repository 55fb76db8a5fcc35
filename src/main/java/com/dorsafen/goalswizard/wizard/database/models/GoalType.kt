package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Ignore
import java.util.Date

/** A goal category (a project in some variants); strId names the built-in ones. */
@Entity(tableName = "goalType")
class GoalType(
    var strId: String? = null,
    var name: String? = null
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var note: String? = null
    var isDefault: Boolean = false
    var dueDate: Date? = null
    var isCompleted: Boolean = false

    @Ignore
    var goals: List<Goal>? = null

    companion object : ModelCompanion<GoalType>(GoalType::class)
}
