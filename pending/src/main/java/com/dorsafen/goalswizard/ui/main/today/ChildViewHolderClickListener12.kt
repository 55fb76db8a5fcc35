/*
 * Captures a task and the adapter so each click forwards them, task first, with the clicked view,
 * to handleClick12.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class ChildViewHolderClickListener12(val task: Task, val adapter: TaskAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick12(task, adapter, view)
    }
}
