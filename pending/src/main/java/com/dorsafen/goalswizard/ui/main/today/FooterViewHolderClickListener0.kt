/*
 * Captures only the adapter, and each click forwards it with the clicked view to
 * FooterViewHolder.handleClick0.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class FooterViewHolderClickListener0(val adapter: TaskAdapter) : View.OnClickListener {
    override fun onClick(view: View) {
        TaskAdapter.FooterViewHolder.handleClick0(adapter, view)
    }
}
