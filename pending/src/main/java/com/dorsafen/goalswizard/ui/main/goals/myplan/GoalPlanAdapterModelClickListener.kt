/*
 * Forwards a click to GoalPlanAdapter.onModelClick. It passes the anchor, adapter and model stored
 * at construction, then the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.DataModel

class GoalPlanAdapterModelClickListener(val anchor: View, val adapter: GoalPlanAdapter, val model: DataModel) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.onModelClick(
            anchor,
            adapter,
            model,
            v
        )
    }
}
