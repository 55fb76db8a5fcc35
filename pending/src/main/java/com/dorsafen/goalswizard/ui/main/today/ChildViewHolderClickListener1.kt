/*
 * Captures the adapter and a task so each click forwards them, with the clicked view, to
 * handleClick1.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class ChildViewHolderClickListener1(val adapter: TaskAdapter, val task: Task) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick1(adapter, task, view)
    }
}
