/*
 * Forwards a click to GoalPlanAdapter.MyPlanViewHolderNotes.onMenuClick. It hands over the notes
 * holder, note and position captured at construction, then the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Note

class MyPlanViewHolderNotesMenuClickListener(
    val notes: GoalPlanAdapter.MyPlanViewHolderNotes,
    val note: Note,
    val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanViewHolderNotes.onMenuClick(
            notes,
            note,
            position,
            v
        )
    }
}
