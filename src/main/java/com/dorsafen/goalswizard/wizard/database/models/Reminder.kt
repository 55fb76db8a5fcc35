package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * An alarm ReminderManager has set: reminderId is the caller's id for it, modelObjectId the object
 * it is about and type the kind of notification it shows.
 */
@Entity(tableName = "reminder")
class Reminder(
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    var reminderId: Int = 0,
    var title: String? = null,
    var message: String? = null,
    var date: Date? = null,
    var modelObjectId: Long = 0,
    var type: String? = null
) : DataModel()
