package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A sub task of a task (parentId). A sub task that also has parentStatusId is the state of the
 * task's sub task on one occurrence of a recurring task.
 */
@Entity(tableName = "subTasks")
class SubTasks(
    var name: String? = null,
    var orderIndex: Int = 0,
    var parentId: Long = 0,
    var parentStatusId: Long = 0
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var status: String? = null
    var time: String? = null
    var priorityLevel: PriorityType = PriorityType.Normal
    var reminderEnabled: Boolean = false

    @Ignore
    var parentSubTask: SubTasks? = null
    @Ignore
    var parentOccurrence: TaskOccurrence? = null
    @Ignore
    var parentTask: Task? = null

    val isCompleted: Boolean
        get() = status == "Completed"

    companion object : ModelCompanion<SubTasks>(SubTasks::class)
}
