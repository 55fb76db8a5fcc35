/*
 * Captures a group, the adapter and a GroupViewHolder, and forwards all three with the clicked
 * view to GroupViewHolder.handleClick1.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View
import com.dorsafen.goalswizard.ui.main.GroupAdapter

class GroupViewHolderClickListener1(val group: GroupAdapter.Group, val adapter: TaskAdapter, val holder: TaskAdapter.GroupViewHolder) :
    View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.GroupViewHolder.handleClick1(group, adapter, holder, view)
    }
}
