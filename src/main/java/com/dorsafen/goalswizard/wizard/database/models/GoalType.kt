package com.dorsafen.goalswizard.wizard.database.models

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.dorsafen.goalswizard.R
import java.util.Date

/** A goal category (a project in some variants); strId names the built-in ones. */
@Entity(tableName = "goalType")
class GoalType(
    var strId: String? = null,
    var name: String = ""
) : DataModel() {

    @PrimaryKey(autoGenerate = true)
    override var objectId: Long = 0

    var note: String? = null
    var isDefault: Boolean = false
    var dueDate: Date? = null
    var isCompleted: Boolean = false

    @Ignore
    var progress: Double = 0.0
    @Ignore
    var shareObjects: List<ShareObject> = emptyList()

    /** The due date, as the sort options name it. */
    val targetDate: Date?
        get() = dueDate

    /** The progress of the category: the average progress of its goals. */
    fun calculateProgress(goals: List<Goal>) {
        progress = if (goals.isEmpty()) 0.0 else goals.sumOf { it.progress } / goals.size
    }

    /** The category's icons (list row, details header, examples badge): one placeholder for every category. */
    fun categorySmallResID(): Int = R.drawable.ic_goal_category

    fun categoryBigResID(): Int = R.drawable.ic_goal_category

    fun categorySmallCircleResID(): Int = R.drawable.ic_goal_category

    companion object : ModelCompanion<GoalType>(GoalType::class)
}
