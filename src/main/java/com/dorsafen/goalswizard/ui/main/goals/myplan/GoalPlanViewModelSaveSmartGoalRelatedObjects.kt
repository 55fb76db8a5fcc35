/*
 * Saves each milestone under the current goal, then saves that milestone's related activities
 * linked to it, awaiting each save one after another.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.wizard.database.models.Goal

internal suspend fun GoalPlanViewModel.saveSmartGoalRelatedObjectsCoroutine(milestones: List<Goal>) {
    milestones.forEach { milestone ->
        milestone.parentObjectId = goal!!.objectId
        milestone.save().await()
        milestone.relatedActivities?.forEach { task ->
            task.goalId = milestone.objectId
            task.save().await()
        }
    }
}
