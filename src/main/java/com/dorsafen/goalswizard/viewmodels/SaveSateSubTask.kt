/*
 * Sets and saves a subtask's status. When the parent occurrence's objectId is 0L, the parent is
 * saved first and the subtask is updated from that save's completion handler. Otherwise the status
 * is flipped, and the function suspends until the subtask's own save finishes.
 */
package com.dorsafen.goalswizard.viewmodels

import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun saveSateSubTask(subTask: SubTasks) {
    if (subTask.parentOccurrence?.objectId == 0L) {
        subTask.status = "Completed"
        subTask.parentOccurrence?.save()?.invokeOnCompletion {
            subTask.parentOccurrence?.let { parent ->
                subTask.parentStatusId = parent.objectId
                GlobalScope.launch(Dispatchers.Main) {
                    updateParentStatus(subTask)
                }
            }
        }
    } else {
        subTask.apply {
            if (isCompleted) {
                status = ""
            } else {
                status = "Completed"
            }
        }.save().await()
    }
}
