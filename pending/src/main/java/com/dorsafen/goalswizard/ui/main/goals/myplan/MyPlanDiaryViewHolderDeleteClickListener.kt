/*
 * Forwards a click to MyPlanDiaryViewHolder.onDeleteClick. It passes the popup window, adapter, id
 * and list position fixed at construction, then the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanDiaryViewHolderDeleteClickListener(
    val window: PopupWindow, val adapter: GoalPlanAdapter, val id: Long, val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanDiaryViewHolder.onDeleteClick(
            window, adapter, id, position,
            v
        )
    }
}
