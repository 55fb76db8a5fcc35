package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.wizard.DAL
import kotlinx.coroutines.Deferred

/**
 * A friend invited to the app. status is "Pending" until the friend joins, then "Confirmed".
 */
@Entity(tableName = "swFriend")
class SWFriend(
    var status: String? = null,
    var email: String = "",
    var firstName: String? = null,
    @PrimaryKey(autoGenerate = true) override var objectId: Long = 0
) : DataModel() {

    val isPending: Boolean
        get() = status == "Pending"

    val isConfirmed: Boolean
        get() = status == "Confirmed"

    companion object : ModelCompanion<SWFriend>(SWFriend::class) {

        /** Asks the server to invite email; true when it accepted. */
        fun invite(email: String): Deferred<Boolean> = DAL.getInstance().friendManager.invite(email)

        /** Asks the server for the discount a confirmed friend earned; true when it accepted. */
        fun claimDiscount(email: String): Deferred<Boolean> = DAL.getInstance().friendManager.claimDiscount(email)
    }
}
