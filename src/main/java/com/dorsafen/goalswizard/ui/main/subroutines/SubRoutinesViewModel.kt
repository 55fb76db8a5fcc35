package com.dorsafen.goalswizard.ui.main.subroutines

import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * Sub-routines of a daily routine (tasks whose dailyRoutineId is the routine's objectId) and the
 * state of their occurrences on the Today screen.
 */
class SubRoutinesViewModel : ViewModel() {

    /** A new, not yet stored sub-routine of [task] at [orderIndex]. */
    fun getSubRoutine(title: String, task: Task?, orderIndex: Int): Task {
        return Task().apply {
            name = title
            dailyRoutineId = task?.objectId ?: 0L
            this.orderIndex = orderIndex.toLong()
            activitySubRoutines = listOfNotNull(task)
        }
    }

    fun saveSubRoutine(subRoutine: Task) {
        subRoutine.save()
    }

    /** A sub-routine that was never stored only leaves the list. */
    fun delete(subRoutine: Task) {
        if (subRoutine.objectId != 0L) {
            subRoutine.delete()
        }
    }

    /** Sets a sub-routine occurrence's status ("Completed", "Skipped", "Not Started") and stores it. */
    fun saveSateSubTask(occurrence: TaskOccurrence, status: String) {
        occurrence.status = status
        occurrence.save()
    }
}
