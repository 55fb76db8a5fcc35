/*
 * Binds a task, its occurrence and the adapter at creation, so each later click passes all three,
 * with the clicked view, to handleClick0.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class ChildViewHolderClickListener0(val task: Task, val adapter: TaskAdapter, val occurrence: TaskOccurrence) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick0(task, adapter, occurrence, view)
    }
}
