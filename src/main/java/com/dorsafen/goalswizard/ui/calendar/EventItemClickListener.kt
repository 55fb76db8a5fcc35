package com.dorsafen.goalswizard.ui.calendar

import com.dorsafen.goalswizard.wizard.database.models.Task

/** Told when an event of the calendar pages is tapped. */
interface EventItemClickListener {
    fun onEventItemClick(task: Task)
}
