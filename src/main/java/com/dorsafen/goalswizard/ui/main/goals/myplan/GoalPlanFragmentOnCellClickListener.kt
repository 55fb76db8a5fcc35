/*
 * Opens a context menu for a tapped goal-plan cell and turns the chosen item into an action on the
 * owning GoalPlanFragment and its view models. goalPlanViewModel.prepareContextMenu fills the menu
 * for the given model in red. The menu then calls back with the model and the item picked. Task
 * cells and Goal cells get separate item sets, and any other DataModel type falls through both
 * branches. The task and milestone edit routes pass their data through activityDetailsViewModel or
 * milestoneDetailsViewModel rather than through arguments. Those view models must therefore be
 * filled before navigating.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.os.Bundle

import androidx.core.content.ContextCompat

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.ui.main.utils.duplicateGoal
import com.dorsafen.goalswizard.ui.main.utils.duplicateTask
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState

class GoalPlanFragmentOnCellClickListener(private val goalPlanFragment: GoalPlanFragment):
    GoalPlanClickListener {
    /**
     * A fresh menu is created on every tap, so no listener carries over from an earlier cell.
     */
    override fun onClick(dataModel: DataModel) {
        val contextMenu = ContextMenuDialogFragment.newInstance()
        val color = ContextCompat.getColor(goalPlanFragment.requireContext(), R.color.red)
        goalPlanFragment.goalPlanViewModel.prepareContextMenu(dataModel, contextMenu, color)
        val parentFragmentManager = goalPlanFragment.requireActivity().supportFragmentManager
        contextMenu.show(parentFragmentManager, "ContextMenuDialogFragment")
        // The lambda's dataModel shadows the outer parameter. It is the model the menu reports
        // back, and its type picks the branch below.
        contextMenu.setOnClickListener { dataModel, menuItem ->
            if (dataModel is Task) {
                when (menuItem.itemId) {
                    R.id.edit_activity -> {
                        goalPlanFragment.activityDetailsViewModel.setTask(dataModel)
                        // Task and state are stored on the shared activityDetailsViewModel before
                        // navigating, because this route passes no arguments.
                        goalPlanFragment.activityDetailsViewModel.state = ActivityDetailState.EDIT_ACTIVITY
                        goalPlanFragment.navigateToFragment(
                            R.id.goalPlanFragment,
                            R.id.goalsPlanFragment_to_activityDetailsFragment
                        )
                    }
                    R.id.hold_activity -> {
                        goalPlanFragment.goalPlanViewModel.holdSwitch(dataModel)
                    }
                    R.id.delete_activity -> {
                        val deleteActivityMessage = goalPlanFragment.getString(R.string.delete_activity_message)
                        // Recurring tasks get the routine wording. Both cases go through the
                        // delete dialog before deleteItem.
                        val message = if (dataModel.isRecurring) goalPlanFragment.getString(R.string.delete_routine_message) else deleteActivityMessage
                        goalPlanFragment.openDeleteDialog(message) {
                            goalPlanFragment.goalPlanViewModel.deleteItem(dataModel)
                        }
                    }
                    R.id.duplicate_activity -> {
                        // The copy is saved straight away, with no dialog or details screen in
                        // between.
                        val task = duplicateTask(dataModel)
                        goalPlanFragment.goalPlanViewModel.saveItem(task)
                    }
                    R.id.view_tracking_history -> {
                        goalPlanFragment.openTrackingHistoryPage(dataModel)
                    }
                }
            } else if (dataModel is Goal) {
                when (menuItem.itemId) {
                    R.id.edit_milestone -> {
                        val bundle = Bundle()
                        // The Bundle stays empty. The milestone and the edit flag travel through
                        // milestoneDetailsViewModel instead.
                        goalPlanFragment.milestoneDetailsViewModel.milestone = dataModel
                        goalPlanFragment.milestoneDetailsViewModel.edit = true
                        goalPlanFragment.navigateToFragment(
                            R.id.goalPlanFragment,
                            R.id.goalsPlanFragment_to_milestoneDetailsFragment,
                            bundle
                        )
                    }
                    R.id.add_activity -> {
                        // The new Task is built with the milestone's objectId as its parentGoalId.
                        goalPlanFragment.createActivity(Task().apply { parentGoalId = dataModel.objectId })
                    }
                    R.id.complete_milestone -> {
                        goalPlanFragment.completeMilestoneFlow(dataModel)
                    }
                    R.id.delete_milestone -> {
                        val message = goalPlanFragment.getString(R.string.delete_milestone_message)
                        goalPlanFragment.openDeleteDialog(message) {
                            goalPlanFragment.goalPlanViewModel.deleteItem(dataModel)
                        }
                    }
                    R.id.duplicate_milestone -> {
                        val goal = duplicateGoal(dataModel)
                        goalPlanFragment.milestoneDetailsViewModel.milestone = goal
                        // The copy opens in the same details screen as the edit route, but with
                        // edit set to false.
                        goalPlanFragment.milestoneDetailsViewModel.edit = false
                        goalPlanFragment.navigateToFragment(
                            R.id.goalPlanFragment,
                            R.id.goalsPlanFragment_to_milestoneDetailsFragment,
                            Bundle()
                        )
                    }
                    R.id.track_milestone -> {
                        goalPlanFragment.openMyResultsPage(dataModel)
                    }
                }

            }

            // This runs after every item, including ids that no branch matches, so choosing any
            // item closes the menu.
            contextMenu.dismiss()
        }
    }

    /**
     * A tap on a task's target area skips the menu and opens that task's tracking history
     * directly.
     */
    override fun targetContainerClick(task: Task) {
        goalPlanFragment.openTrackingHistoryPage(task)
    }
}
