package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.wizard.database.models.Goal

/** The answer to the swipe-delete question: yes deletes the goal, no puts the swiped row back. */
class DeleteGoalListener(
    @Suppress("UNUSED_PARAMETER") fragment: GoalsFragment,
    private val goal: Goal,
    private val adapter: GoalsAdapter
) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) goal.delete() else adapter.notifyDataSetChanged()
    }
}
