/*
 * Collaborator rows are read and written through NetworkObjectController, so each local save or
 * delete also queues a Collaborator sync operation, while invite skips that queue and calls the
 * server at once.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.CollaboratorDao
import com.dorsafen.goalswizard.wizard.database.NetworkOperationDao
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import com.dorsafen.goalswizard.wizard.network.CollaboratorService
import com.dorsafen.goalswizard.wizard.network.result
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.json.JSONObject

/**
 * The account's collaborators, synced like the other models.
 */
class CollaboratorManager(
    collaboratorDao: CollaboratorDao,
    networkOperationDao: NetworkOperationDao,
    private val collaboratorService: CollaboratorService
) : NetworkObjectController<Collaborator>(collaboratorDao, networkOperationDao, SyncAdapter.Type.Collaborator) {

    /** Asks the server to send the invite email to [email]; true when it took it. */
    fun invite(email: String): Deferred<Boolean> = GlobalScope.async(Dispatchers.IO) {
        // Any exception thrown while sending the invite or reading its answer is caught and turned
        // into false, so callers awaiting this never see an exception and get no reason for the
        // failure.
        try {
            // With no current account the token is null, and JSONObject.put with a null value
            // leaves the key out, so the request then carries no token at all.
            collaboratorService.invite(
                JSONObject().put("token", Account.currentAccount()?.sessionToken).put("email", email).toString()
            ).result()
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
