/*
 * A Runnable that, when run, passes the captured adapter and value to handleRun5.
 */
package com.dorsafen.goalswizard.ui.main.today

class ChildViewHolderClickListener5(val adapter: TaskAdapter, val value: Any?) : Runnable {
    override fun run() {
        TaskAdapter.ChildViewHolder.handleRun5(adapter, value)
    }
}
