/*
 * Wraps a Boolean callback that forwards the received flag, with a captured task, holder and
 * context, to handleToggle7.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.content.Context
import com.dorsafen.goalswizard.wizard.database.models.Task

class ChildViewHolderClickListener7(val task: Task, val holder: TaskAdapter.ChildViewHolder, val context: Context) :
    Function1<Boolean, Unit> {
    override fun invoke(bool: Boolean) =
        TaskAdapter.ChildViewHolder.handleToggle7(task, holder, context, bool)
}
