package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

/** What a goal row asks of the Goals screen: its results page (the row's tracking button). */
interface MyGoalsItemClickListener {
    fun trackingItemClick(goal: Goal)
}
