/*
 * Forwards a click to MyPlanViewHolderNotes.onEditClick. It passes the adapter, id and popup
 * window in that order, then the view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanViewHolderNotesEditClickListener(val adapter: GoalPlanAdapter, val id: Long, val window: PopupWindow) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanViewHolderNotes.onEditClick(
            adapter,
            id,
            window,
            v
        )
    }
}
