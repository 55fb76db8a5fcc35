/*
 * Forwards a click to GoalPlanAdapter.MyPlanViewHolderNotes.onNoteClick. It passes the stored
 * note, adapter and position, followed by the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.View
import com.dorsafen.goalswizard.wizard.database.models.Note

class MyPlanViewHolderNotesNoteClickListener(val note: Note, val adapter: GoalPlanAdapter, val position: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        GoalPlanAdapter.MyPlanViewHolderNotes.onNoteClick(
            note,
            adapter,
            position,
            v
        )
    }
}
