package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A person the account shares objects with. status is "Pending" until the person accepts.
 */
@Entity(tableName = "collaborator")
data class Collaborator(
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0,
    var email: String = "",
    var firstName: String? = null,
    var secondName: String? = null,
    var status: String? = null
) : DataModel() {

    /** The option last picked for this collaborator on the sharing dashboard. */
    @Ignore
    var shareType: ShareOption = ShareOption.None

    companion object : ModelCompanion<Collaborator>(Collaborator::class)
}
