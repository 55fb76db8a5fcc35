package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/**
 * A model that can be shared with collaborators. Its share objects (one per person, typed
 * "Owner", "Share", "Collaborate", "Assigner", "AssignerShare" or "AssignerCollaborate") tell how
 * the current account holds it.
 */
interface IShareObject {

    var shareObjects: List<ShareObject>

    fun modelID(): Long

    fun modelType(): String

    fun shareName(): String

    fun sharedObjects(): MutableList<ShareObject> = shareObjects.toMutableList()

    /** The share object of the current account, if the model is shared at all. */
    private fun myShareObject(): ShareObject? {
        val email = Account.currentAccount()?.email?.lowercase() ?: return null
        return shareObjects.firstOrNull { it.lowercaseEmail == email }
    }

    private fun othersShareObjects(): List<ShareObject> {
        val email = Account.currentAccount()?.email?.lowercase()
        return shareObjects.filter { it.lowercaseEmail != email }
    }

    /** Shared, with the current account as owner. */
    val isOwner: Boolean
        get() = myShareObject()?.type == "Owner"

    /** Someone else owns or assigned it. */
    val isSharedWithMe: Boolean
        get() = othersShareObjects().any { it.type == "Owner" || it.type?.startsWith("Assigner") == true }

    /** The current account owns or assigned it and shares it with someone else. */
    val isSharedByMe: Boolean
        get() = myShareObject()?.let { it.type == "Owner" || it.type?.startsWith("Assigner") == true } == true &&
                othersShareObjects().isNotEmpty()

    /** Shared with the current account to work on. */
    val isCollaborator: Boolean
        get() = myShareObject()?.type == "Collaborate"

    /** The current account owns it because someone else assigned it to it. */
    fun isAssignedToMe(): Boolean = isOwner && isSharedWithMe

    /** Shared with the current account to look at only. */
    val isReadOnly: Boolean
        get() = myShareObject()?.type == "Share"
}
