/*
 * Forwards a click to MyPlanViewHolderNotes.onOpenClick. It passes the adapter, id and popup
 * window, then the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanViewHolderNotesOpenClickListener(val adapter: GoalPlanAdapter, val id: Long, val window: PopupWindow) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanViewHolderNotes.onOpenClick(
            adapter, id,
            window, v
        )
    }
}
