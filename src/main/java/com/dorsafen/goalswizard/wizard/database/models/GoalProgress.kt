package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A result logged for a goal on a date. */
@Entity(tableName = "goalProgress")
class GoalProgress(
    var goalId: Long = 0,
    var amount: Double = 0.0,
    var date: Date? = null
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var progress: Double = 0.0

    companion object : ModelCompanion<GoalProgress>(GoalProgress::class)
}
