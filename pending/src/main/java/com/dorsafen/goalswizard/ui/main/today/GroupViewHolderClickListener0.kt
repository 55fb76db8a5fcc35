/*
 * Captures a GroupAdapter.Group and the adapter so each click forwards both, with the clicked
 * view, to GroupViewHolder.handleClick0.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.ui.main.GroupAdapter

class GroupViewHolderClickListener0(val group: GroupAdapter.Group, val adapter: TaskAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.GroupViewHolder.handleClick0(group, adapter, view)
    }
}
