package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.adapters.SyncAdapter
import com.dorsafen.goalswizard.wizard.database.CollaboratorDao
import com.dorsafen.goalswizard.wizard.database.NetworkOperationDao
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.network.CollaboratorService

/**
 * The account's collaborators, synced like the other models.
 */
class CollaboratorManager(
    collaboratorDao: CollaboratorDao,
    networkOperationDao: NetworkOperationDao,
    private val collaboratorService: CollaboratorService
) : NetworkObjectController<Collaborator>(collaboratorDao, networkOperationDao, SyncAdapter.Type.Collaborator)
