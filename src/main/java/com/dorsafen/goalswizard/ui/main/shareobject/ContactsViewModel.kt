package com.dorsafen.goalswizard.ui.main.shareobject

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import kotlinx.coroutines.launch

/**
 * The account's collaborators, searched by the text typed on the contact screen, and the invites
 * sent from it.
 */
class ContactsViewModel(app: Application) : AndroidViewModel(app) {

    private var collaborators: List<Collaborator> = listOf()
    private var keyword = ""

    val dataSource = MutableLiveData<List<Collaborator>>()
    val progressDialog = MutableLiveData<Boolean?>()
    val toast = MutableLiveData<String?>()
    /** False while the typed text is already one of the collaborators' addresses. */
    val showInviteFriendButton = MutableLiveData<Boolean?>()

    init {
        viewModelScope.launch {
            collaborators = Collaborator.get().await()
            search(keyword)
        }
    }

    fun search(text: String) {
        keyword = text
        dataSource.value = collaborators.filter {
            it.email.contains(text, true) || (it.firstName ?: "").contains(text, true) || (it.secondName ?: "").contains(text, true)
        }
        showInviteFriendButton.value = collaborators.none { it.email.equals(text.trim(), true) }
    }

    /**
     * Sends the invite to the collaborator again, or, with none, to the typed address, which is
     * then kept as a pending collaborator. The screen closes when done (progressDialog false).
     */
    fun invite(collaborator: Collaborator?) {
        val email = collaborator?.email ?: keyword.trim().lowercase()
        viewModelScope.launch {
            progressDialog.value = true
            val sent = DAL.getInstance().collaboratorManager.invite(email).await()
            if (sent && collaborator == null) {
                Collaborator(email = email, status = "Pending").save().await()
            }
            toast.value = getApplication<Application>().getString(
                if (sent) R.string.invite_sent else R.string.error_message_network_unavailable
            )
            progressDialog.value = false
        }
    }
}

/** The invite asked for on the contact screen: a new address (newContact) or a collaborator's again. */
fun sendInviteRequest(newContact: Boolean, fragment: ContactFragment, collaborator: Collaborator?) {
    ViewModelProvider(fragment)[ContactsViewModel::class.java].invite(if (newContact) null else collaborator)
}
