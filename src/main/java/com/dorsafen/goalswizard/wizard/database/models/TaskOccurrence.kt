package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One day of a recurring task: its status, how many times it was done that day (completionCount)
 * and the result logged for it.
 */
@Entity(tableName = "taskOccurrence")
class TaskOccurrence(
    var taskId: Long = 0,
    var status: String? = null,
    var completionCount: Int = 0,
    var date: Date? = null,
    var time: Date? = null,
    var result: String? = null,
    var unit: String? = null,
    var note: String? = null,
    task: Task? = null,
    var reminderEnabled: Boolean? = null,
    var reminderInterval: Int = 0
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var orderIndex: Long = 0
    var dailyResult: Double? = null

    @Ignore
    var task: Task? = task
    @Ignore
    var subTasks: MutableList<SubTasks> = mutableListOf()
    @Ignore
    var completed: Boolean = false
    @Ignore
    var cardViewParams: Map<String, Boolean> = emptyMap()
    @Ignore
    var showDetailedView: Boolean = false

    var isCompleted: Boolean
        get() = status == "Completed" || completed
        @JvmName("assignCompleted")
        set(value) {
            status = if (value) "Completed" else "Not Started"
            completed = value
        }

    val isSkipped: Boolean
        get() = status == "Skipped"

    /** Not done on a day that has passed. */
    val isMissed: Boolean
        get() = status == "Missed" || (!isCompleted && !isSkipped && date?.let { it.time + DAY < System.currentTimeMillis() } == true)

    /** How many times a day the task is to be done. */
    val perDayFrequency: Int
        get() = task?.repeatCountPerDay?.takeIf { it > 0 } ?: 1

    val repeatsMoreThanOncePerDay: Boolean
        get() = perDayFrequency > 1

    /** The part of the day the occurrence falls in: its task's day parts. */
    val isMorning: Boolean
        get() = task?.isMorning == true

    val isAfternoon: Boolean
        get() = task?.isAfternoon == true

    val isEvening: Boolean
        get() = task?.isEvening == true

    /** Rank of the task's priority for sorting, higher first. */
    val priorityOrder: Int
        get() = task?.priorityLevel?.ordinal ?: 0

    fun occurrenceTimeIsNotNull(): Boolean = time != null || !task?.safeTime.isNullOrEmpty() || !task?.times.isNullOrEmpty()

    fun occurrenceDisplayTimeIsNotNull(): Boolean = occurrenceTimeIsNotNull()

    fun isAllDayActivity(): Boolean = task?.isAllDay == true

    fun isNoTimeRestriction(): Boolean = !occurrenceTimeIsNotNull() && !isAllDayActivity()

    companion object : ModelCompanion<TaskOccurrence>(TaskOccurrence::class) {
        private const val DAY = 24 * 60 * 60 * 1000L
    }
}
