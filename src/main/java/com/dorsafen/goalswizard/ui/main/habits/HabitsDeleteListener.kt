package com.dorsafen.goalswizard.ui.main.habits

import com.dorsafen.goalswizard.dialogs.standarddialog.StandardDialogListener
import com.dorsafen.goalswizard.wizard.database.models.Task

/** The answer to "delete this habit?" from the swipe menu: yes deletes it, no redraws the row. */
class HabitsDeleteListener(
    private val task: Task,
    private val fragment: HabitsFragment,
    private val adapter: HabitsAdapter
) : StandardDialogListener {
    override fun delete(isDelete: Boolean) {
        if (isDelete) {
            fragment.habitsViewModel.deleteTask(task)
        } else {
            adapter.notifyDataSetChanged()
        }
    }
}
