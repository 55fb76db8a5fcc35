/*
 * Forwards a click to MyPlanDiaryViewHolder.onEditClick. It passes the stored popup window,
 * adapter and id, followed by the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanDiaryViewHolderEditClickListener(val window: PopupWindow, val adapter: GoalPlanAdapter, val id: Long) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanDiaryViewHolder.onEditClick(
            window,
            adapter,
            id,
            v
        )
    }
}
