/*
 * Forwards a click to ViewHolderMilestoneChildTask.onCheckClick. It passes the adapter, task and
 * holder fixed at construction, with the clicked view last.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class ViewHolderMilestoneChildTaskCheckClickListener(
    val adapter: GoalPlanAdapter, val task: Task, val holder: GoalPlanAdapter.ViewHolderMilestoneChildTask
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.ViewHolderMilestoneChildTask.onCheckClick(
            adapter, task,
            holder, v
        )
    }
}
