package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The signed-in account. Read through `Account.currentAccount()` and written with
 * `updateAccount()` (wizard.extensions).
 */
@Entity(tableName = "account")
class Account(
    @PrimaryKey(autoGenerate = true) var objectId: Long = 0,
    var email: String = "",
    var sessionToken: String? = null,
    /** The device's push token, sent as the deviceId. */
    var pushSessionToken: String? = null,
    /** The account's id on the server. */
    var serverId: Long = 0,
    /** Server time of the last get; 0 asks the server for everything. */
    var lastSyncTime: Long = 0,
    var discount: String? = null,
    var availableDiscount: String? = null,
    var plan: Plan = Plan.Free
) {

    enum class Plan {
        Free,
        Pro,
        Premium
    }

    companion object
}
