/*
 * Forwards a click to MyPlanDiaryViewHolder.onOpenClick. It passes the stored popup window,
 * adapter and id, followed by the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import android.widget.PopupWindow

class MyPlanDiaryViewHolderOpenClickListener(val window: PopupWindow, val adapter: GoalPlanAdapter, val id: Long) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanDiaryViewHolder.onOpenClick(
            window,
            adapter,
            id,
            v
        )
    }
}
