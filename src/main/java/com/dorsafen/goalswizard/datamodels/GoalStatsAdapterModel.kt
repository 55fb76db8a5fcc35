package com.dorsafen.goalswizard.datamodels

import com.dorsafen.goalswizard.wizard.database.models.Goal

/**
 * A goal with the progress values its chart draws: the largest value, the smallest positive one
 * (0 when none), and, on the stats screen, the bar labels and the period ("Weekly", "Monthly",
 * "Yearly").
 */
class GoalStatsAdapterModel(
    val goal: Goal,
    val stats: MutableList<Int>,
    val labels: MutableList<String>,
    val maxValue: Int,
    val minValue: Int,
    val statsType: String
) {
    constructor(goal: Goal, stats: MutableList<Int>, start: Int, end: Int) :
            this(goal, stats, mutableListOf(), start, end, "")
}
