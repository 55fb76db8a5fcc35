package com.dorsafen.goalswizard.ui.main.activities

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.wizard.database.models.Task

/**
 * The context menu of a task on the activities lists (a to-do's menu or a recurring task's menu)
 * and its hold and delete items.
 */
class ToDoViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * The hold item reads "Reactivate" for a task on hold; sharing is hidden for collaborators; a
     * daily routine adds sub-routines instead of sub tasks.
     */
    fun prepareContextMenu(value: Any, contextMenuDialogFragment: ContextMenuDialogFragment, deleteItemColor: Int) {
        val task = value as? Task ?: return
        contextMenuDialogFragment.headerIconId = R.drawable.ic_activity_dialog
        contextMenuDialogFragment.headerTitle = task.name ?: ""
        contextMenuDialogFragment.objectInstance = task

        val holdId: Int
        val shareId: Int
        val deleteId: Int
        if (task.isRecurring) {
            contextMenuDialogFragment.inflateMenu(R.menu.context_menu_recurring, app)
            holdId = R.id.hold_recurring
            shareId = R.id.share_recurring
            deleteId = R.id.delete_recurring
            if (task.isDailyRoutine) {
                contextMenuDialogFragment.setItemText(R.id.add_sub_task_recurring, app.getString(R.string.add_sub_routines))
            }
        } else {
            contextMenuDialogFragment.inflateMenu(R.menu.context_menu_todo, app)
            holdId = R.id.hold_todo
            shareId = R.id.share_todo
            deleteId = R.id.delete_todo
        }
        if (task.isOnHold) {
            contextMenuDialogFragment.setItemText(holdId, app.getString(R.string.reactivate_activity))
            contextMenuDialogFragment.setItemIcon(holdId, R.drawable.ic_am_reactivate)
        }
        if (task.isCollaborator) {
            contextMenuDialogFragment.hideMenuItemById(shareId)
        }
        contextMenuDialogFragment.setItemTextColor(deleteId, deleteItemColor)
    }

    /** Puts the task on hold, or back to "Not Started" when it is on hold, and stores it. */
    fun holdSwitch(value: Any) {
        val task = value as? Task ?: return
        task.status = if (task.isOnHold) "Not Started" else "On Hold"
        task.save()
    }

    fun delete(value: Any) {
        val task = value as? Task ?: return
        task.delete()
    }
}
