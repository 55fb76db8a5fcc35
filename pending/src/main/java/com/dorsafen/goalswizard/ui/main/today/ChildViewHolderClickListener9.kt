/*
 * Captures the adapter and a task occurrence, but no task, so each click forwards both, with the
 * clicked view, to handleClick9.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class ChildViewHolderClickListener9(val adapter: TaskAdapter, val occurrence: TaskOccurrence) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick9(adapter, occurrence, view)
    }
}
