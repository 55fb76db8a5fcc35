package com.dorsafen.goalswizard.ui.main

import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * Told when the target (tracking) part of a recurring task's row is tapped.
 */
interface TargetClickListener {
    fun onTargetClick(task: Task)
}
