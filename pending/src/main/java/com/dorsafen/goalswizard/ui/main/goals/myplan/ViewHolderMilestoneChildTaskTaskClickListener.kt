/*
 * Forwards a click to ViewHolderMilestoneChildTask.onTaskClick. It passes the stored adapter and
 * Task, followed by the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class ViewHolderMilestoneChildTaskTaskClickListener(val adapter: GoalPlanAdapter, val task: Task) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.ViewHolderMilestoneChildTask.onTaskClick(
            adapter,
            task,
            v
        )
    }
}
