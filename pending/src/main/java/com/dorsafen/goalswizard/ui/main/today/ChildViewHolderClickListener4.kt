/*
 * Turns a Boolean callback into a call to handleToggle4 that pairs the received Boolean with a
 * captured task, holder, context and occurrence.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.content.Context
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

class ChildViewHolderClickListener4(val task: Task, val holder: TaskAdapter.ChildViewHolder, val context: Context, val occurrence: TaskOccurrence) :
    Function1<Boolean, Unit> {
    /**
     * The expression body returns handleToggle4's result, so that result must be Unit to satisfy
     * Function1<Boolean, Unit>.
     */
    override fun invoke(bool: Boolean) =
        TaskAdapter.ChildViewHolder.handleToggle4(task, holder, context, occurrence, bool)
}
