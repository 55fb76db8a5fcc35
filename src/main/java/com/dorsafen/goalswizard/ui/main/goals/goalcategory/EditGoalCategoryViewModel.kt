/*
 * Builds a two-group category list from all goal types and tracks which type is selected. Each
 * change to the goal type live data rebuilds the map, posts it, and then re-applies the stored id,
 * so the selection follows the fresh list.
 */
package com.dorsafen.goalswizard.ui.main.goals.goalcategory

import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.wizard.database.models.GoalType

class EditGoalCategoryViewModel : ViewModel() {

    private val goalTypeLiveData = GoalType.getLive()

    /**
     * The source is only observed while the mediator has an active observer, so rebuilds happen
     * only then.
     */
    val dataSetLiveData = MediatorLiveData<Map<GroupAdapter.Group, List<Any>>>().apply {
        addSource(goalTypeLiveData) {
            buildDataSet()
        }
    }

    /**
     * Kept even when no matching type exists yet, so a later rebuild can resolve it.
     */
    var currentGoalTypeId = 0L

    val selectedGoalTypeLiveData = MutableLiveData<GoalType?>()

    private fun buildDataSet() {
        val goalTypes = goalTypeLiveData.value ?: return

        // Default types are sorted by objectId, while project types keep their source order.
        val defaultTypes = goalTypes.filter { it.isDefault }.sortedBy { it.objectId }
        val projectTypes = goalTypes.filter { !it.isDefault }

        // linkedMapOf keeps insertion order, so the default group always comes before Projects.
        val map = linkedMapOf<GroupAdapter.Group, List<Any>>(
            GroupAdapter.Group(
                false
            ) to defaultTypes,

            GroupAdapter.Group(
                false,
                title = "Projects"
            ) to projectTypes
        )
        dataSetLiveData.postValue(map)

        setSelectedGoalTypeId(currentGoalTypeId)
    }

    fun setSelectedGoalTypeId(selectedId: Long) {
        currentGoalTypeId = selectedId

        val goalTypes = goalTypeLiveData.value ?: return
        // An unknown id leaves the previous selection posted unchanged.
        val gt = goalTypes.find { it.objectId == selectedId } ?: return
        selectedGoalTypeLiveData.postValue(gt)
    }
}
