package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

object CollaborationManager {

    /** Ends the current account's part in an object someone shared with it: its share object is deleted. */
    fun stopObjectSharing(obj: IShareObject) {
        val email = Account.currentAccount()?.email?.lowercase() ?: return
        obj.sharedObjects().filter { it.lowercaseEmail == email }.forEach { it.delete() }
    }
}
