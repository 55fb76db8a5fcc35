/*
 * Handles edit and delete taps on note rows of the goal plan, building edit arguments from the
 * fragment's current goal and routing deletion through the fragment's delete dialog.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import androidx.core.os.bundleOf

import com.dorsafen.goalswizard.R

class GoalPlanFragmentNoteCellListener(private val goalPlanFragment: GoalPlanFragment): GoalPlanJournalOnClickListener {
    override fun onEditClick(selectedId: Long) {
        // With no goal in the view model, let yields null and the edit tap does nothing. Otherwise
        // the note id goes with the goal's objectId and the type "goal".
        val bundle = goalPlanFragment.goalPlanViewModel.goal?.let {
            bundleOf(
                "noteObjectID" to selectedId,
                "object_id" to it.objectId,
                "object_type" to "goal"
            )
        }
        if (bundle != null) {
            goalPlanFragment.navigateToFragment(
                R.id.goalPlanFragment,
                R.id.goalPlanFragment_to_editNoteFragment,
                bundle
            )
        }
    }

    override fun onDeleteClick(selectedId: Long) {
        val message = goalPlanFragment.getString(R.string.delete_note_message)
        goalPlanFragment.openDeleteDialog(message) {
            goalPlanFragment.goalPlanViewModel.deleteNote(selectedId)
        }
    }

    override fun onSocialShareClick(selectedId: Long, position: Int) {

    }
}
