/*
 * Routes a view click to GoalPlanAdapter's task-done handler with the Task and ViewHolderTask
 * captured at construction.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Task

class GoalPlanTaskDoneClickListener(private val adapter: GoalPlanAdapter, private val task: Task
                                    , private val holder: GoalPlanAdapter.ViewHolderTask)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        // Unlike the task-click route, the holder is passed too.
        GoalPlanAdapter.ViewHolderTask.onTaskDoneClick(adapter, task, holder, view)
    }

}
