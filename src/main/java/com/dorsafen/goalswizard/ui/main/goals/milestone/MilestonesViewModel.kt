package com.dorsafen.goalswizard.ui.main.goals.milestone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.wizard.database.models.Goal

/**
 * The milestones of one goal as the milestones screen lists them (the details screen stores each
 * one it sets). A removed milestone leaves the list at once and is deleted on Done (save).
 */
class MilestonesViewModel(app: Application) : AndroidViewModel(app) {
    var parentGoalId: Long = 0
        private set

    val dataSource = MediatorLiveData<List<Goal>>()

    private val goalsLiveData = Goal.getLive()
    private val removedIds = mutableSetOf<Long>()

    init {
        dataSource.addSource(goalsLiveData) { publish() }
    }

    fun initialize(goalId: Long) {
        parentGoalId = goalId
        removedIds.clear()
        publish()
    }

    fun removeMilestone(position: Int) {
        val milestone = dataSource.value?.getOrNull(position) ?: return
        removedIds.add(milestone.objectId)
        publish()
    }

    suspend fun save() {
        val goals = goalsLiveData.value ?: Goal.get().await()
        goals.filter { it.objectId in removedIds }.forEach { it.delete().await() }
        removedIds.clear()
    }

    private fun publish() {
        val goals = goalsLiveData.value ?: emptyList()
        dataSource.value = if (parentGoalId == 0L) emptyList() else
            goals.filter { it.parentObjectId == parentGoalId && it.objectId !in removedIds }.sortedBy { it.orderIndex }
    }
}
