package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A result logged for a goal on a day (date as "MM/dd/yyyy"). */
@Entity(tableName = "goalProgress")
class GoalProgress(
    var goalId: Long = 0,
    progress: Double = 0.0,
    var date: String? = null
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var progress: Double = progress
        set(value) {
            field = value
            modifiedProperties["progress"] = value
        }

    /** The logged result, as the stats read it. */
    val amount: Double
        get() = progress

    operator fun component1() = goalId

    operator fun component2() = progress

    operator fun component3() = date

    companion object : ModelCompanion<GoalProgress>(GoalProgress::class)
}
