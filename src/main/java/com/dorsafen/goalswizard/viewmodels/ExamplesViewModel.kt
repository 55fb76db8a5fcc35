package com.dorsafen.goalswizard.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.DayPartType
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The examples screen: for a routine (type typeTask, in the day part dayPartType: 1 morning,
 * 2 afternoon, 3 evening, 0 any) the app's example routines; for a goal (typeGoal) of the category
 * goalTypeId the stored default goals of that category: those without a plan as examples, those
 * with milestones or activities as templates, whose plan is copied to the new goal. The lists give
 * the names; the get* functions give a new, unsaved object for a typed name or a picked row.
 */
class ExamplesViewModel(private val app: Application) : AndroidViewModel(app) {
    val typeTask = 0
    val typeGoal = 1

    var type = -1
    var goalTypeId = 0L
    var dayPartType = 0

    val dataSetLiveData = MutableLiveData<List<String>>()
    val dataSetTemplateLiveData = MutableLiveData<List<String>>()

    private var taskExamples: List<String> = emptyList()
    private var goalExamples: List<Goal> = emptyList()
    private var goalTemplates: List<Goal> = emptyList()

    val title: String
        get() = app.getString(if (type == typeGoal) R.string.set_goal else R.string.add_a_routine)

    val hint: String
        get() = app.getString(if (type == typeGoal) R.string.examples_goal_hint else R.string.examples_routine_hint)

    private val dayPart: DayPartType?
        get() = DayPartType.values().getOrNull(dayPartType - 1)

    fun initialize() {
        if (type == typeTask) {
            val arrayId = when (dayPart) {
                DayPartType.Morning -> R.array.examples_routines_morning
                DayPartType.Afternoon -> R.array.examples_routines_afternoon
                DayPartType.Evening -> R.array.examples_routines_evening
                null -> R.array.examples_routines
            }
            taskExamples = app.resources.getStringArray(arrayId).toList()
            dataSetLiveData.value = taskExamples
            dataSetTemplateLiveData.value = emptyList()
        } else if (type == typeGoal) {
            viewModelScope.launch {
                val goals = Goal.get().await()
                val tasks = Task.get().await()
                val defaults = goals.filter { it.isDefault && it.parentObjectId == 0L && it.typeId == goalTypeId }
                val withPlan = defaults.filter { goal ->
                    goals.any { it.parentObjectId == goal.objectId } || tasks.any { it.goalId == goal.objectId }
                }
                goalTemplates = withPlan
                goalExamples = defaults - withPlan.toSet()
                dataSetLiveData.value = goalExamples.map { it.name ?: "" }
                dataSetTemplateLiveData.value = goalTemplates.map { it.name ?: "" }
            }
        }
    }

    /** A new routine named [title], in the screen's day part. */
    fun getTask(title: String): Task = Task(isRecurring = true).apply {
        name = title
        dayPart?.let { dayParts = listOf(it.name) }
    }

    /** The routine of the picked row ([typeClick] 1: examples; routines have no templates). */
    fun getTask(position: Int, typeClick: Int): Task = getTask(taskExamples.getOrNull(position) ?: "")

    /** A new goal named [title] in the screen's category. */
    fun getGoal(title: String): Goal = Goal(typeId = goalTypeId, name = title).apply { isMajor = true }

    /** The picked example ([typeClick] 1) or template (2). */
    fun getGoal(position: Int, typeClick: Int): Goal? =
        (if (typeClick == 2) goalTemplates else goalExamples).getOrNull(position)

    /**
     * A suggested SMART goal, set up in the screen's category and marked as a GPT suggestion (isTempSmart), as the goals
     * tab marks its pick: goal details then takes its unit by name and, on Next, asks for its plan.
     */
    fun getSmartGoal(goal: Goal): Goal = goal.apply {
        typeId = goalTypeId
        isSMART = true
        isMajor = true
        isTempSmart = true
    }

    /**
     * Stores [newGoal] and copies the template's milestones and activities to it (an activity of a
     * milestone goes to the copied milestone). Gives [newGoal], stored.
     */
    fun setGoalRelatedTasksAndMilestones(template: Goal, newGoal: Goal): Goal = runBlocking {
        newGoal.objectId = newGoal.save().await()
        val goals = Goal.get().await()
        val tasks = Task.get().await()
        val milestoneIds = mutableMapOf(template.objectId to newGoal.objectId)
        goals.filter { it.parentObjectId == template.objectId }.forEach { milestone ->
            val copy = Goal(
                parentObjectId = newGoal.objectId,
                typeId = newGoal.typeId,
                name = milestone.name,
                quantitativeTarget = milestone.quantitativeTarget,
                note = milestone.note,
                unitId = milestone.unitId
            )
            copy.orderIndex = milestone.orderIndex
            milestoneIds[milestone.objectId] = copy.save().await()
        }
        tasks.filter { it.goalId in milestoneIds.keys }.forEach { task ->
            Task(type = task.type, isRecurring = task.isRecurring).apply {
                name = task.name
                notes = task.notes
                goalId = milestoneIds[task.goalId] ?: newGoal.objectId
                parentGoalId = newGoal.objectId
                priorityLevel = task.priorityLevel
                duration = task.duration
                dayParts = task.dayParts
                repeatCount = task.repeatCount
                repeatCountPerDay = task.repeatCountPerDay
                safeRepeatType = task.safeRepeatType
                safeRepeatDays = task.safeRepeatDays
                safeRepetitionInterval = task.safeRepetitionInterval
                safeMonths = task.safeMonths
                numericalTarget = task.numericalTarget
                unitId = task.unitId
            }.save().await()
        }
        newGoal
    }
}
