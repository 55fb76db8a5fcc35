/*
 * Captures the adapter and a task so each click forwards them, with the clicked view, to
 * handleClick3.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class ChildViewHolderClickListener3(val adapter: TaskAdapter, val task: Task) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick3(adapter, task, view)
    }
}
