/*
 * Captures the adapter, a task and its occurrence so each click forwards them, with the clicked
 * view, to handleClick8.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class ChildViewHolderClickListener8(val adapter: TaskAdapter, val task: Task, val occurrence: TaskOccurrence) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick8(adapter, task, occurrence, view)
    }
}
