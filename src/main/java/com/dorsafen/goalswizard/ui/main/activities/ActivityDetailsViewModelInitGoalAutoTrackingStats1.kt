package com.dorsafen.goalswizard.ui.main.activities

import android.content.Context
import android.view.ContextThemeWrapper

import androidx.appcompat.app.AlertDialog

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Task

// Loads the task's goal and units; for a recurring numeric task whose goal has no tracking status yet,
// enables auto tracking and tells the user before running the callback.
suspend fun initGoalAutoTrackingStats1(task: Task, model: ActivityDetailsViewModel, context: Context?, callback: Runnable) : Unit {
    // The goal is looked up only when an id is set and none is cached yet; id 0 means no goal.
    if (task.goalId != 0L && task.goal == null) task.goal = Goal.Companion.findById(task.goalId).await()
    if (task.goal?.unitIsNotEmpty() == true) {
        val units = com.dorsafen.goalswizard.wizard.database.models.Unit.Companion.get().await()
        task.goal?.initUnit(units)
    }
    // With no unit of its own, the task's goal borrows the unit of the task in live data, which
    // may be null.
    if (task.unitIsEmpty()) task.goal?.unitObject = (model.taskLiveData.value as? Task)?.unitObject
    val numericalTarget = task.numericalTarget
    // The callback runs at once unless the task recurs, has a goal, has a target above zero (null
    // counts as 0) and the goal's tracking status is empty but not null.
    if (!task.isRecurring || task.goal == null || !((numericalTarget ?: 0.0) > 0.0) || task.goal?.autoTrackingStatus?.isEmpty() != true) {
        callback.run()
        return
    }
    // Auto tracking is skipped when both units are named and the goal's unit name differs from the
    // task's.
    if (task.goal?.unitObject?.name?.isNotEmpty() == true && !task.unitIsEmpty() && task.goal?.unitObject?.name == task.unitName != true) {
        callback.run()
        return
    }
    task.goal?.autoTrackingStatus = "enabled"
    task.goal?.targetType = "discrete"
    task.goal?.save()
    // The callback runs only from OK, and the dialog can't be cancelled, so it always waits for
    // the user; with a null context no dialog is shown and the callback runs at once.
    if (context == null) {
        callback.run()
        return
    }
    AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom)).setMessage(context?.getString(R.string.goal_tracking_stats_enable_message) ?: "").setPositiveButton(context?.getString(R.string.ok) ?: "") { _, _ -> callback.run() }.setCancelable(false).create().show()
}

/** The task has no unit of its own (no unit object, no target unit text, no unit name). */
private fun Task.unitIsEmpty() = unitName.isEmpty()
