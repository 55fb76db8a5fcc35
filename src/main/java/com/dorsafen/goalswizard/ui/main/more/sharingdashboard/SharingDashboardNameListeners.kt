package com.dorsafen.goalswizard.ui.main.more.sharingdashboard

import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.AddNameDialog
import com.dorsafen.goalswizard.ui.main.shareobject.sharedialogs.EditNameClickDialog
import com.dorsafen.goalswizard.wizard.database.models.Collaborator

/** The contact row's name menu: name the collaborator, or delete them. */
class EditNameDialogListener(
    private val holder: SharingDashboardAdapter.ViewHolderContact,
    private val collaborator: Collaborator,
    private val adapter: SharingDashboardAdapter
) : EditNameClickDialog.EditNameDialogClickListener {

    override fun addName() {
        holder.addNameDialog(collaborator)
    }

    override fun deleteCollaborator() {
        adapter.clickListener.deleteCollaborator(collaborator)
    }
}

/** Keeps the name typed for a collaborator: the first word as first name, the rest as second name. */
class AddNameDialogListener(
    private val collaborator: Collaborator,
    private val holder: SharingDashboardAdapter.ViewHolderContact
) : AddNameDialog.AddNameDialogClickListener {

    override fun onClickOk(name: String) {
        collaborator.firstName = name.substringBefore(' ')
        collaborator.secondName = name.substringAfter(' ', "").trim()
        collaborator.save()
        holder.editName(holder.labelSDName, collaborator.firstName, collaborator.secondName)
    }
}
