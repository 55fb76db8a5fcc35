/*
 * Builds the ordered list of open goals and their children from Goal.live and holds the chosen
 * goal. selectedGoalId is the requested id, and selectedGoalLiveData holds the matching Goal,
 * resolved again on each list refresh and on each selection. save hands the current goal to the
 * listener set with setOnDoneListener.
 */
package com.dorsafen.goalswizard.ui.main.goals.linkedgoal

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.wizard.database.models.Goal
import kotlinx.coroutines.launch

class LinkedGoalViewModel : ViewModel() {
    private var selectedGoalId = 0L
    /**
     * Keeps major goals and any goal with a parent. Roots A(1) and B(2) with child c(parent 2) and
     * d(parent 9) become [A, B, c], since d's parent is not a listed root.
     */
    val dataSetLiveData = Goal.live.map { goals ->
        getDataSet(goals.filter { it.isMajor || it.parentObjectId > 0 })
    }
    val selectedGoalLiveData = MutableLiveData<Goal?>()
    private var doneListener: ((Goal?) -> Unit)? = null

    fun setOnDoneListener(listener: (Goal?) -> Unit) {
        doneListener = listener
    }

    private fun getDataSet(list: List<Goal>): List<Goal> {
        val result = ArrayList<Goal>()
        list.filter { it.parentObjectId == 0L && it.status != "Completed" }
            .forEach { majorGoal ->
                result.add(majorGoal)
                result.addAll(list.filter {
                    it.parentObjectId == majorGoal.objectId
                            && it.status != "Completed"
                })
            }
        // Re-resolves the selection against the fresh list, so a selected goal that becomes
        // "Completed" resolves to null.
        selectedGoalLiveData.value = result.findLast { it.objectId == selectedGoalId }
        return result
    }

    fun setSelectedGoalId(selectedGoalId: Long) {
        this@LinkedGoalViewModel.selectedGoalId = selectedGoalId
        viewModelScope.launch {
            val dataSet = dataSetLiveData.value
            // Look in the loaded list first, fall back to the database only when nothing is loaded yet
            val goal = if (dataSet != null) {
                dataSet.findLast { it.objectId == selectedGoalId }
            } else {
                Goal.findById(selectedGoalId).await()
            }
            // Publishes only if no newer setSelectedGoalId call has changed the id, and, for a
            // database lookup, only while the list is still unloaded.
            if (this@LinkedGoalViewModel.selectedGoalId == selectedGoalId && (dataSet != null || dataSetLiveData.value == null)) {
                selectedGoalLiveData.value = goal
            }
        }
    }

    fun save() {
        // Passes null when nothing is selected.
        doneListener?.invoke(selectedGoalLiveData.value)
    }
}
