package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An entry of one of the success-topic lists, told apart by type ("corevalue", "support",
 * "prevent", "mySkills", "myPassion").
 */
@Entity(tableName = "goalSettings")
class GoalSettings(
    var type: String? = null,
    var value: String? = null
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var isChecked: Boolean = false
    var reminderEnabled: Boolean = false
    var reminderInterval: Int = 0

    /** Entries are listed newest first by this. */
    val id: Long
        get() = objectId

    companion object : ModelCompanion<GoalSettings>(GoalSettings::class)
}
