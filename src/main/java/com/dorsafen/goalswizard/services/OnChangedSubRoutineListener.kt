package com.dorsafen.goalswizard.services

import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * Told by the sub-routine list when a drag ends, with the list in its new order.
 */
interface OnChangedSubRoutineListener {
    fun setOnChangedSubRoutineListener(subRoutineList: List<Task>)
}
