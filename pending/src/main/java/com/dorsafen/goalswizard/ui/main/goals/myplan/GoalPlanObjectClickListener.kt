/*
 * Routes a view click to GoalPlanAdapter's object-click handler with the bound target.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View

class GoalPlanObjectClickListener(private val adapter: GoalPlanAdapter, private val target: Any)
    : View.OnClickListener {
    override fun onClick(view: View?) {
        // The nullable view is passed through unchecked.
        GoalPlanAdapter.ViewHolderTask.onObjectClick(adapter, target, view)
    }
}
