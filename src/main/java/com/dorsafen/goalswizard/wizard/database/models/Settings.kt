package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The account's app settings, one row.
 */
@Entity(tableName = "settings")
class Settings(
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    var completionSound: Boolean = true,
    var googleCalendar: Boolean = false,
    var reminderEnabled: Boolean = false,
    /** Minutes before the start at which a default reminder fires. */
    var reminderInterval: Int = 0,
    /** The account's creation date as the server writes it. */
    var userCreatedDate: String? = null,
    /** 0 until set. */
    var firstDayOfWeek: Int = 0
) : DataModel() {

    companion object : ModelCompanion<Settings>(Settings::class)
}
