package com.dorsafen.goalswizard.services

import com.dorsafen.goalswizard.wizard.database.models.GoalSettings

/** Clicks on a success-topic entry: its check box and the row (to edit it). */
interface Callback {
    fun onCheckboxClick(goalSettings: GoalSettings)

    fun onItemClick(goalSettings: GoalSettings)
}
