/*
 * Forwards a click to MyPlanViewHolderNotes.onDeleteClick. Unlike the diary delete listener, its
 * arguments run adapter, id, position, then window.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanViewHolderNotesDeleteClickListener(
    val adapter: GoalPlanAdapter,
    val id: Long,
    val position: Int,
    val window: PopupWindow
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanViewHolderNotes.onDeleteClick(
            adapter, id,
            position, window, v
        )
    }
}
