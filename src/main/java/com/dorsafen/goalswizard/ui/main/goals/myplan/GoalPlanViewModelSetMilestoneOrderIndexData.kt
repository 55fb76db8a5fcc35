/*
 * Saves the order of a drag-reordered milestone list for the current goal. It first marks the
 * custom sort option as selected. It then stamps each goal and task with its position and splits
 * them into subgoals, top-level tasks, and tasks grouped by goalId. Each group's object ids are
 * joined with commas into a SortingInfo record, either one found by type and model id or a new
 * one, and each save is awaited in turn.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.Task

suspend fun GoalPlanViewModel.setMilestoneOrderIndexDataCoroutine(milestoneList: List<Pair<Int, Any>>) {
    // Returns without changing anything if the display options or the sorting info are not loaded
    // yet.
    val menuList = getDisplayOptionsLiveData().value ?: return
    val sortingInfoList = sortingInfoMyPlan.value ?: return

    menuList.find { it.id.toInt() == R.id.display_options_goal_plan_group_sort }?.apply {
        items?.forEach { menuItem ->
            if (menuItem.id.toInt() == R.id.display_options_goal_plan_custom) {
                menuItem.isSelected = true
                menuManager.dragItem(menuItem)
            } else {
                menuItem.isSelected = false
            }
        }
    }

    val subgoalList = mutableListOf<Goal>()
    val tasksList = mutableListOf<Task>()
    val tasksListParent = mutableMapOf<Long, MutableList<Task>>()

    milestoneList.forEachIndexed { index, pair ->
        when (val model = pair.second) {
            is Goal -> {
                if (model.parentObjectId > 0) {
                    // orderIndex is the position in the whole mixed list: a subgoal after two
                    // tasks gets 2, not 0.
                    model.orderIndex = index.toLong()
                    subgoalList.add(model)
                }
            }
            is Task -> {
                // A task whose goal is null counts as top-level.
                if ((model.goal?.parentObjectId ?: 0L) > 0L) {
                    model.orderIndex = index.toLong()
                    tasksListParent.getOrPut(model.goalId) { mutableListOf() }.add(model)
                } else {
                    model.orderIndex = index.toLong()
                    tasksList.add(model)
                }
            }
        }
    }

    (sortingInfoList.firstOrNull { it.type == "milestone" && it.modelId == goal?.objectId }
            ?: SortingInfo(goal?.objectId ?: return, "MyPlan", "milestone")).apply {
        // If no record matches and goal is null, the function returns before this with nothing
        // saved.
        ids = subgoalList.joinToString(",") { it.objectId.toString() }
        save().await()
    }

    (sortingInfoList.firstOrNull { it.type == "activity" && it.modelId == goal?.objectId }
            ?: SortingInfo(goal?.objectId ?: return, "MyPlan", "activity")).apply {
        ids = tasksList.joinToString(",") { it.objectId.toString() }
        save().await()
    }

    // Writes one activity record for each subgoal's task list, keyed by that subgoal's goalId.
    tasksListParent.forEach { (goalId, list) ->
        (sortingInfoList.firstOrNull { it.type == "activity" && it.modelId == goalId }
                ?: SortingInfo(goalId, "MyPlan", "activity")).apply {
            ids = list.joinToString(",") { it.objectId.toString() }
            save().await()
        }
    }
}
