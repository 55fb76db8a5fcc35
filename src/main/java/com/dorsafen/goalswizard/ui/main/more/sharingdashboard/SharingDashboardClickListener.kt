/*
 * Callbacks from the dashboard rows to their screen, each naming the Collaborator concerned;
 * shareObjectTypeDidChange also passes the shared record whose type changed.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

/** What the sharing dashboard's rows ask of their screen. */
interface SharingDashboardClickListener {
    fun onAddSharedRecord(collaborator: Collaborator?)
    fun closeCollaborator(collaborator: Collaborator)
    fun shareObjectTypeDidChange(model: IShareObject, collaborator: Collaborator)
    fun deleteCollaborator(collaborator: Collaborator)
}
