package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * The goal's current result from its progress entries: for a "discrete" goal the starting point
 * with each amount added (taken away when the goal counts down from a starting point above its
 * target); otherwise the amount of the latest entry, or the starting point without entries.
 */
private fun currentResult(goal: Goal, progress: List<GoalProgress>): Double {
    val entries = progress.filter { it.amount != 0.0 }.sortedBy { it.date?.toDate() }
    return if (goal.targetType == "discrete") {
        val sum = entries.sumOf { it.amount }
        if (goal.startingPoint > goal.quantitativeTarget) goal.startingPoint - sum else goal.startingPoint + sum
    } else {
        entries.lastOrNull()?.amount ?: goal.startingPoint
    }
}

/**
 * The goal's progress toward its target, 0 to 100: the current result over the target, or, when
 * counting down from a starting point above the target, the share of the way from start to target.
 */
private fun quantitativeProgress(goal: Goal): Double {
    val start = goal.startingPoint
    val target = goal.quantitativeTarget
    val current = goal.currentResult
    val share = when {
        start > target -> (start - current) / (start - target)
        target > 0 -> current / target
        else -> 0.0
    }
    return (share * 100).coerceIn(0.0, 100.0)
}

/**
 * Works out a goal's progress (0 to 100), current result and the counts of its milestones and
 * activities (those of the goal and of its milestones), completed and all.
 */
fun calculateCompleteness(goal: Goal, milestones: List<Goal>, tasks: List<Task>, progress: List<GoalProgress>) {
    goal.milestonesCount = milestones.size.toLong()
    goal.completedMilestonesCount = milestones.count { it.status == "Completed" }.toLong()
    goal.activitiesCount = tasks.size.toLong()
    goal.completedActivitiesCount = tasks.count { it.isCompleted }.toLong()
    goal.currentResult = currentResult(goal, progress.filter { it.goalId == goal.objectId })

    val all = goal.milestonesCount + goal.activitiesCount
    val done = goal.completedMilestonesCount + goal.completedActivitiesCount
    goal.progress = when {
        goal.status == "Completed" -> 100.0
        goal.quantitativeTarget != 0.0 -> quantitativeProgress(goal)
        all > 0 -> done * 100.0 / all
        else -> 0.0
    }
}

/** The same for a milestone, from its own activities and progress entries. */
fun calculateCompletenessMilestone(milestone: Goal, milestones: List<Goal>, tasks: List<Task>, progress: List<GoalProgress>) =
    calculateCompleteness(milestone, milestones, tasks, progress)

@JvmName("calculateGoalCompleteness")
fun Goal.calculateCompleteness(milestones: List<Goal>, tasks: List<Task>, progress: List<GoalProgress>) =
    calculateCompleteness(this, milestones, tasks, progress)
