/*
 * Merges four observed data lists and the display-options menu into one flat list for a projects
 * screen. Each observer set up in initialize stores its latest list and calls buildData, which
 * does nothing until every list and the menu value are present. buildData picks goal types by the
 * selected status items, refreshes goal completeness and type progress, and sorts the types. It
 * then emits each type, its goals that pass the goal-status filters in orderIndex order, and the
 * type's objectId as a closing marker. No output appears before initialize is called.
 */
package com.dorsafen.goalswizard.ui.main.goals.projects

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.wizard.calculateCompleteness
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.runBlocking

class ProjectsViewModel(app: Application) :
    AndroidViewModel(app) {
    /**
     * Holds GoalType, Goal and type objectId entries in group order, so readers must tell them
     * apart by their runtime type.
     */
    val dataSetLiveData = MutableLiveData<List<Any>>()
    val displayOptionsLiveData: MutableLiveData<List<MenuItem>>
    /**
     * Each cached list stays null until its first emission, and buildData treats null as not
     * ready.
     */
    private var goalTypeDataSet: List<GoalType>? = null
    private var goalDataSet: List<Goal>? = null
    private var taskDataSet: List<Task>? = null
    private var goalProcessDataSet: List<GoalProgress>? = null
    val menuManager: MenuManager

    fun initialize(lifecycleOwner: LifecycleOwner) {
        GoalType.live.observe(lifecycleOwner) {
            // Default types are dropped here, so they never form a group.
            goalTypeDataSet = it?.filter { type -> !type.isDefault }
            buildData()
        }
        Goal.live.observe(lifecycleOwner) {
            goalDataSet = it
            buildData()
        }
        Task.live.observe(lifecycleOwner) {
            taskDataSet = it
            // The raw list is replaced by the filterNotShowTemplate result, so completeness only
            // counts the tasks that filter keeps.
            taskDataSet = taskDataSet?.let { tasks -> Task.filterNotShowTemplate(tasks) }
            buildData()
        }
        GoalProgress.live.observe(lifecycleOwner) {
            goalProcessDataSet = it
            buildData()
        }
        // Any change to a menu selection rebuilds the list.
        displayOptionsLiveData.observe(lifecycleOwner) {
            buildData()
        }
    }

    /**
     * runBlocking lets the suspend calculateCompleteness run from observer callbacks, blocking the
     * calling thread until it finishes.
     */
    private fun buildData() = runBlocking {
        // A missing source ends the build without touching dataSetLiveData, so the previous output
        // stays until every source has arrived.
        val goalTypeDataSet = goalTypeDataSet ?: return@runBlocking
        val goalDataSet = goalDataSet ?: return@runBlocking
        val taskDataSet = taskDataSet ?: return@runBlocking
        val goalProcessDataSet = goalProcessDataSet ?: return@runBlocking
        val displayOptionsList = displayOptionsLiveData.value ?: return@runBlocking

        val types = arrayListOf<GoalType>()
        val checkedGroupProps = displayOptionsList
            .firstOrNull { it.id == R.id.display_options_projects_status.toLong() }
            ?.items?.filter { it.isSelected }
        // The two status filters select disjoint sets, so with both items checked each non-default
        // type is added once. With neither checked, types stays empty and the emitted list is
        // empty.
        checkedGroupProps?.forEach { item ->
            when (item.id) {
                R.id.display_options_projects_item_in_progress.toLong() ->
                    types.addAll(goalTypeDataSet.filter { type -> !type.isCompleted })
                R.id.display_options_projects_item_completed.toLong() ->
                    types.addAll(goalTypeDataSet.filter { type -> type.isCompleted })
            }
        }

        var includeInProgress = false
        var includeOnHold = false
        var includeCompleted = false
        val checkedGoalProps = displayOptionsList
            .firstOrNull { it.id == R.id.display_options_projects_goal_status.toLong() }
            ?.items?.filter { it.isSelected }
        // If this menu group is missing or nothing in it is selected, all three flags stay false
        // and groups appear with no goals under them.
        checkedGoalProps?.forEach { item ->
            when (item.id) {
                R.id.display_options_projects_goal_status_in_progress.toLong() ->
                    includeInProgress = true
                R.id.display_options_projects_goal_status_item_hold.toLong() ->
                    includeOnHold = true
                R.id.display_options_projects_goal_status_item_completed.toLong() ->
                    includeCompleted = true
            }
        }

        // Each goal's completeness is computed before its type's progress is rebuilt from those
        // goals, and both before sorting, so the progress order uses current values.
        types.forEach { type ->
            val goalsOfType = goalDataSet.filter { it.typeId == type.objectId }
            goalsOfType.forEach { calculateCompleteness(it, goalDataSet, taskDataSet, goalProcessDataSet) }
            type.calculateProgress(goalsOfType)
        }

        val ret = arrayListOf<Any>()
        displayOptionsList
            .firstOrNull { it.id == R.id.display_options_projects_group_sort.toLong() }
            ?.items?.firstOrNull { it.isSelected }?.let { item ->
            when (item.id) {
                // Only the first selected sort item is honoured.
                R.id.display_options_projects_group_sort_item_target_date.toLong() -> {
                    if (types.size > 1)
                        types.sortBy { it.targetDate }
                }
                R.id.display_options_projects_group_sort_item_progress.toLong() -> {
                    if (types.size > 1)
                        types.sortByDescending { it.progress }
                }
            }
        }
        // sortBy is stable, so this moves incomplete types (false) ahead of completed ones while
        // keeping the date or progress order within each part.
        if (types.size > 1)
            types.sortBy { it.isCompleted }

        for (type in types) {
            ret.add(type)

            val goalsInType = goalDataSet.filter { it.typeId == type.objectId }

            goalsInType.sortedBy { it.orderIndex }.forEach {
                when {
                    // A null or empty status counts as in progress. Any status other than these
                    // three cases is never shown, and a "Completed" goal is skipped while
                    // includeCompleted is false.
                    includeInProgress && (it.status == "" || it.status == null) ->
                        ret.add(it)
                    includeOnHold && it.status == "On Hold" ->
                        ret.add(it)
                    includeCompleted && it.status == "Completed" ->
                        ret.add(it)
                }
            }

            // add type end indicator
            ret.add(type.objectId)
        }
        // Setting value directly requires the main thread, which is where the observers call
        // buildData.
        dataSetLiveData.value = ret
    }

    /**
     * Collects the goal's own tasks plus those of its direct children only. For goal A with child
     * B, tasks of A and B count, but tasks of B's children do not. It also collects the goal's
     * progress entries, then leaves the calculation to Goal.calculateCompleteness.
     */
    private suspend fun calculateCompleteness(
        g: Goal,
        goals: List<Goal>,
        tasks: List<Task>,
        progress: List<GoalProgress>
    ) {

        val childGoals = goals.filter { it.parentObjectId == g.objectId }
        val childTasks = mutableListOf<Task>()
        childTasks.addAll(tasks.filter { it.goalId == g.objectId })
        childGoals.forEach {
            childTasks.addAll(tasks.filter { task -> task.goalId == it.objectId })
        }
        val processes = progress.filter { it.goalId == g.objectId }

        g.calculateCompleteness(childGoals, childTasks, processes)
    }

    /**
     * displayOptionsLiveData is a val with no initializer, so it must be assigned here from the
     * menu manager before initialize observes it.
     */
    init {
        menuManager = MenuManager(app, R.menu.display_options_projects)
        displayOptionsLiveData = menuManager.menuLiveData
    }
}
