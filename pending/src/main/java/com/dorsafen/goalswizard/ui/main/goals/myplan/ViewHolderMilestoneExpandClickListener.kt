/*
 * Forwards a click to GoalPlanAdapter.ViewHolderMilestone.onExpandClick. It passes the adapter,
 * the goal and the milestone holder captured at construction, then the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Goal

class ViewHolderMilestoneExpandClickListener(
    val adapter: GoalPlanAdapter,
    val goal: Goal,
    val milestone: GoalPlanAdapter.ViewHolderMilestone
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.ViewHolderMilestone.onExpandClick(
            adapter,
            goal,
            milestone,
            v
        )
    }
}
