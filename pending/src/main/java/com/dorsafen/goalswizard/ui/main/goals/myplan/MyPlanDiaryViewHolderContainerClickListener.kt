/*
 * Forwards each click to GoalPlanAdapter.MyPlanDiaryViewHolder.onContainerClick with only the
 * clicked view, and holds no state.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class MyPlanDiaryViewHolderContainerClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanDiaryViewHolder.onContainerClick(
            v
        )
    }
}
