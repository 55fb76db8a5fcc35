/*
 * Routes edit and delete taps on diary rows of the goal plan back through the owning
 * GoalPlanFragment, which supplies navigation, dialogs and the view model.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import androidx.core.os.bundleOf

import com.dorsafen.goalswizard.R

class GoalPlanFragmentDiaryCellListener(private val goalPlanFragment: GoalPlanFragment): GoalPlanJournalOnClickListener {
    override fun onEditClick(selectedId: Long) {
        goalPlanFragment.navigateToFragment(
            R.id.goalPlanFragment, R.id.goalPlanFragment_to_addDiaryFragment, bundleOf(
                "diaryObjectId" to selectedId
            )
        )
    }

    override fun onDeleteClick(selectedId: Long) {
        val message = goalPlanFragment.getString(R.string.delete_jourrnal_message)
        // The delete is handed to openDeleteDialog as a callback, so deleteDiary runs only when
        // that dialog invokes it.
        goalPlanFragment.openDeleteDialog(message) {
            goalPlanFragment.goalPlanViewModel.deleteDiary(selectedId)
        }
    }

    override fun onSocialShareClick(selectedId: Long, position: Int) {

    }
}
