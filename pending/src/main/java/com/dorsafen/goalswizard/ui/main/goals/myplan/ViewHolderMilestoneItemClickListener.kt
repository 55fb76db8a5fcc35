/*
 * Forwards a click to ViewHolderMilestone.onItemClick. The goal is typed Any, so whatever object
 * is stored passes through.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class ViewHolderMilestoneItemClickListener(val adapter: GoalPlanAdapter, val goal: Any) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.ViewHolderMilestone.onItemClick(
            adapter,
            goal,
            v
        )
    }
}
