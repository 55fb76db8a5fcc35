/*
 * Captures the adapter and a nullable value of any type, and each click forwards both to
 * handleClick15.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class ChildViewHolderClickListener15(val adapter: TaskAdapter, val value: Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick15(adapter, value, view)
    }
}
