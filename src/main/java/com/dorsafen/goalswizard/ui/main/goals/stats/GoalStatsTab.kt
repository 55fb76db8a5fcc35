package com.dorsafen.goalswizard.ui.main.goals.stats

/** The three periods of the goal statistics screen: the last week, month and year. */
enum class GoalStatsTab { WEEK, MONTH, YEAR }
