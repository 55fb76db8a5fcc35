/*
 * Routes a view click to GoalPlanAdapter's task-click handler, carrying the Task fixed when the
 * listener was built.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class GoalPlanTaskClickListener(private val adapter: GoalPlanAdapter, private val task: Task)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        GoalPlanAdapter.ViewHolderTask.onTaskClick(adapter, task, view)
    }

}
