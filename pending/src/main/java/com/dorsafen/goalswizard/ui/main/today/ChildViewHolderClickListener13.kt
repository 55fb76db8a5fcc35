/*
 * Captures a flag, a holder, the adapter and a nullable value of any type, and forwards all four
 * with the clicked view to handleClick13.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class ChildViewHolderClickListener13(val flag: Boolean, val holder: TaskAdapter.ChildViewHolder, val adapter: TaskAdapter, val value: Any?) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.ChildViewHolder.handleClick13(flag, holder, adapter, value, view)
    }
}
