/*
 * Builds unsaved copies of goals and activities. duplicateGoal relies on Goal.copy. duplicateTask
 * builds a new Task from the date, type, recurring flag and target date, then sets the remaining
 * fields from the original one by one.
 */
package com.dorsafen.goalswizard.ui.main.utils

import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * A new, unsaved goal with the fields of the given one.
 */
fun duplicateGoal(goal: Goal): Goal = goal.copy()

/**
 * A new, unsaved activity with the fields of the given one; it starts not done and outside any
 * calendar.
 */
fun duplicateTask(task: Task): Task = Task(task.date, task.type, task.isRecurring, task.targetDate).also {
    // Any Task field not listed below keeps the value the constructor gives it, so a field meant
    // to carry over to the copy needs its own line here.
    it.name = task.name
    it.notes = task.notes
    it.goalId = task.goalId
    it.parentGoalId = task.parentGoalId
    it.dailyRoutineId = task.dailyRoutineId
    it.habitTypeId = task.habitTypeId
    it.priorityLevel = task.priorityLevel
    it.color = task.color
    it.pickedColor = task.pickedColor
    it.duration = task.duration
    it.isAllDay = task.isAllDay
    it.orderIndex = task.orderIndex
    // tagIds gets a list of its own, so changing the copy's tags leaves the original's list as it
    // was.
    it.tagIds = task.tagIds.toMutableList()
    it.dayParts = task.dayParts
    it.times = task.times
    it.timeInterval = task.timeInterval
    it.repeatCountPerDay = task.repeatCountPerDay
    it.numericalTarget = task.numericalTarget
    it.numericalTargetUnit = task.numericalTargetUnit
    it.unitId = task.unitId
    it.unit = task.unit
    it.targetValue = task.targetValue
    it.safeTime = task.safeTime
    it.safeScheduleDate = task.safeScheduleDate
    it.repeatCount = task.repeatCount
    it.safeRepeatType = task.safeRepeatType
    it.safeRepetitionInterval = task.safeRepetitionInterval
    it.safeRepeatDays = task.safeRepeatDays
    it.safeMonths = task.safeMonths
    it.safeEndDate = task.safeEndDate
    it.safeReminderEnabled = task.safeReminderEnabled
    it.safeReminderInterval = task.safeReminderInterval
    it.goal = task.goal
    it.unitObject = task.unitObject
    it.image = task.image
}
