package com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo

/**
 * Told when a row of the to-do stats is tapped, with the row's date (millis).
 */
interface ToDoStateItemClickListener {
    fun onClick(date: Long)
}
