package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A habit category ("Work & Business", "Health & Wellness", ..., "Other Habits"). */
@Entity(tableName = "taskType")
class TaskType : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var name: String? = null

    companion object : ModelCompanion<TaskType>(TaskType::class)
}
