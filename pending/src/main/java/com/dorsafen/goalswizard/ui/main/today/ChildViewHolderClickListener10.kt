/*
 * Captures the adapter, a task and its occurrence so each click forwards them in that order, with
 * the clicked view, to handleClick10.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class ChildViewHolderClickListener10(val adapter: TaskAdapter, val task: Task, val occurrence: TaskOccurrence) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick10(adapter, task, occurrence, view)
    }
}
