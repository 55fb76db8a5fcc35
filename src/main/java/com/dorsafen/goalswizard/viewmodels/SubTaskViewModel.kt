package com.dorsafen.goalswizard.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.launch

/**
 * Sub tasks of a task (edited on the sub task screen) and their done state on the lists, where a
 * sub task of a recurring task is ticked per occurrence (a row with parentStatusId, see
 * saveSateSubTask).
 */
class SubTaskViewModel : ViewModel() {

    /** A new, not yet stored sub task of [task] at [orderIndex]. */
    fun getSubTask(title: String, task: Task?, orderIndex: Int): SubTasks {
        return SubTasks(name = title, orderIndex = orderIndex, parentId = task?.objectId ?: 0).apply {
            parentTask = task
        }
    }

    fun saveSubTask(subTask: SubTasks) {
        subTask.save()
    }

    /** A sub task that was never stored only leaves the list. */
    fun delete(subTask: SubTasks) {
        if (subTask.objectId != 0L) {
            subTask.delete()
        }
    }

    /** Ticks or unticks the sub task and stores it (see saveSateSubTask). */
    fun saveSateSubTask(subTask: SubTasks) {
        viewModelScope.launch {
            com.dorsafen.goalswizard.viewmodels.saveSateSubTask(subTask)
        }
    }

    /**
     * Read before the tick is saved. first: the sub task belongs to an occurrence (else to the
     * task); second: ticking it completes the last open sub task of a parent that is not completed,
     * so the user may be asked to complete the parent too.
     */
    fun checkStateSubTask(subTask: SubTasks): Pair<Boolean, Boolean> {
        val occurrence = subTask.parentOccurrence
        if (subTask.isCompleted) {
            return Pair(occurrence != null, false)
        }
        if (occurrence != null) {
            val othersDone = occurrence.subTasks.all { it === subTask || it.isCompleted }
            return Pair(true, othersDone && !occurrence.isCompleted)
        }
        val task = subTask.parentTask ?: return Pair(false, false)
        val othersDone = task.subTasksList.all { it === subTask || it.objectId == subTask.objectId || it.isCompleted }
        return Pair(false, othersDone && !task.isCompleted)
    }
}

/**
 * A sub task ticked on an occurrence that was not stored yet: once the occurrence has its id, the
 * occurrence's sub task rows take it as parentStatusId and the ticked one is stored.
 */
fun updateParentStatus(subTask: SubTasks) {
    val occurrence = subTask.parentOccurrence ?: return
    occurrence.subTasks.forEach { it.parentStatusId = occurrence.objectId }
    subTask.parentStatusId = occurrence.objectId
    subTask.save()
}
