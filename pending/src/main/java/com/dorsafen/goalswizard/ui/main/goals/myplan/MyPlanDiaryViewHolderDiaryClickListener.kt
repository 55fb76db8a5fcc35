/*
 * Forwards a click to GoalPlanAdapter.MyPlanDiaryViewHolder.onDiaryClick.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Diary

/**
 * The diary, holder and position are vals set once, so every click reports the values given when
 * this listener was built.
 */
class MyPlanDiaryViewHolderDiaryClickListener(
    val diary: Diary, val holder: GoalPlanAdapter.MyPlanDiaryViewHolder, val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanDiaryViewHolder.onDiaryClick(
            diary,
            holder,
            position,
            v
        )
    }
}
