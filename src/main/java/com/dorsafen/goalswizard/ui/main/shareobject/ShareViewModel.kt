package com.dorsafen.goalswizard.ui.main.shareobject

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.ObjectController
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.ShareOption
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import kotlinx.coroutines.launch

/**
 * Sharing one item (objectType "goal", "task", "note", "journal" or "list", and its objectId) with
 * the account's collaborators: confirmed ones to pick, pending invites to send again or drop.
 * Scoped to the activity, so the contact screen opened from the share screen keeps this state.
 */
class ShareViewModel(app: Application) : AndroidViewModel(app) {

    private var objectType = "goal"
    private var objectId = 0L
    private var model: IShareObject? = null
    /** The picked collaborators are taken from the item's shares only on the first build. */
    private var selectionFromShares = true

    var selectedCollaborators: List<Collaborator> = listOf()
    var selectedPending: List<Collaborator> = listOf()
    var needToRefresh = false
    val isAssignedToMe: Boolean
        get() = model?.isAssignedToMe() ?: false

    val dataSourceCollaborate = MutableLiveData<List<Pair<ShareAdapter.ViewType, Any>>>()
    val dataSourcePending = MutableLiveData<List<Pair<ShareAdapter.ViewType, Any>>>()
    val progressDialog = MutableLiveData<Boolean?>()
    val toast = MutableLiveData<String?>()
    /** The email of the collaborator to assign the item to, for the warning before assign(). */
    val assignDialog = MutableLiveData<String?>()

    fun initialize(objectType: String, objectId: Long) {
        this.objectType = objectType
        this.objectId = objectId
        model = null
        selectedCollaborators = listOf()
        selectedPending = listOf()
        selectionFromShares = true
        toast.value = null
        assignDialog.value = null
        buildData()
    }

    fun buildData() {
        needToRefresh = false
        viewModelScope.launch {
            val item: IShareObject? = when (objectType) {
                "task" -> Task.findById(objectId).await()
                "note" -> Note.findById(objectId).await()
                "journal" -> Diary.findById(objectId).await()
                "list" -> SWList.findById(objectId).await()
                else -> Goal.findById(objectId).await()
            }
            item?.shareObjects = ShareObject.find(
                buildQuery("shareObject", "modelType = ? AND modelObjectId = ?", arrayOf(objectType, objectId))
            ).await()
            model = item
            val collaborators = Collaborator.get().await()
            if (selectionFromShares) {
                selectionFromShares = false
                selectedCollaborators = collaborators.filter { collaborator ->
                    val share = item?.shareObjects?.firstOrNull { it.lowercaseEmail == collaborator.email.lowercase() }
                    share?.type?.let { type ->
                        collaborator.shareType = if (type.contains("Collaborate")) ShareOption.Collaborate else ShareOption.Share
                    }
                    share != null && share.type != "Owner" && share.type != "Assigner"
                }
            }
            dataSourceCollaborate.value = collaborators.filter { it.status != "Pending" }
                .map { Pair(ShareAdapter.ViewType.Collaborator, it) }
            dataSourcePending.value = collaborators.filter { it.status == "Pending" }
                .map { Pair(ShareAdapter.ViewType.Pending, it) }
        }
    }

    fun reInvite(collaborator: Collaborator) {
        viewModelScope.launch {
            progressDialog.value = true
            val sent = DAL.getInstance().collaboratorManager.invite(collaborator.email).await()
            progressDialog.value = false
            toast.value = getApplication<Application>().getString(
                if (sent) R.string.invite_sent else R.string.error_message_network_unavailable
            )
        }
    }

    fun deletePendingCollaborator(collaborator: Collaborator) {
        viewModelScope.launch {
            collaborator.delete().await()
            buildData()
        }
    }

    /**
     * Writes the item's shares for the picked collaborators; true when done. Picking nobody for an
     * item that is not shared shows a Toast; a collaborator picked to be assigned to asks first
     * (assignDialog, then assign()). Both give false and the screen stays.
     */
    suspend fun share(): Boolean {
        val model = model ?: return false
        val existing = model.sharedObjects()
        val myEmail = Account.currentAccount()?.email?.lowercase()
        if (selectedCollaborators.isEmpty() && existing.isEmpty()) {
            toast.value = getApplication<Application>().getString(R.string.select_collaborator_to_share)
            return false
        }
        selectedCollaborators.firstOrNull { it.shareType == ShareOption.Assign }?.let {
            assignDialog.value = it.email
            return false
        }

        val operations = mutableListOf<Pair<ObjectController.OperationType, ShareObject>>()
        if (existing.isEmpty()) {
            operations.add(Pair(ObjectController.OperationType.Insert, ShareObject(model.modelID(), model.modelType(), myEmail, "Owner")))
        }
        val kept = mutableListOf<ShareObject>()
        for (collaborator in selectedCollaborators) {
            val email = collaborator.email.lowercase()
            val collaborate = collaborator.shareType == ShareOption.Collaborate
            val share = existing.firstOrNull { it.lowercaseEmail == email }
            if (share == null) {
                operations.add(Pair(ObjectController.OperationType.Insert,
                    ShareObject(model.modelID(), model.modelType(), email, if (collaborate) "Collaborate" else "Share")))
                continue
            }
            kept.add(share)
            // An assigner keeps its prefix: AssignerShare and AssignerCollaborate.
            val prefix = if (share.type?.startsWith("Assigner") == true) "Assigner" else ""
            val type = prefix + if (collaborate) "Collaborate" else "Share"
            if (share.type != type) {
                share.type = type
                operations.add(Pair(ObjectController.OperationType.Update, share))
            }
        }
        // Shares of collaborators no longer picked go; the owner's own goes with the last of them.
        val others = existing.filter { it.lowercaseEmail != myEmail && it.type != "Owner" && it.type != "Assigner" }
        val removed = others.filter { it !in kept }
        removed.forEach { operations.add(Pair(ObjectController.OperationType.Delete, it)) }
        if (selectedCollaborators.isEmpty() && removed.size == others.size) {
            existing.filter { it !in removed }.forEach { operations.add(Pair(ObjectController.OperationType.Delete, it)) }
        }
        ShareObject.manyOperations(operations).await()
        return true
    }

    /**
     * Hands the item over to the collaborator picked to be assigned to: its shares are replaced by
     * the current account as AssignerShare and the collaborator as Owner.
     */
    fun assign() {
        val model = model ?: return
        val collaborator = selectedCollaborators.firstOrNull { it.shareType == ShareOption.Assign } ?: return
        val operations = mutableListOf<Pair<ObjectController.OperationType, ShareObject>>()
        model.sharedObjects().forEach { operations.add(Pair(ObjectController.OperationType.Delete, it)) }
        operations.add(Pair(ObjectController.OperationType.Insert,
            ShareObject(model.modelID(), model.modelType(), Account.currentAccount()?.email, "AssignerShare")))
        operations.add(Pair(ObjectController.OperationType.Insert,
            ShareObject(model.modelID(), model.modelType(), collaborator.email, "Owner")))
        ShareObject.manyOperations(operations)
        assignDialog.value = null
    }
}
