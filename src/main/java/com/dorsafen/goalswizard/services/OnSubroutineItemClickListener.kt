package com.dorsafen.goalswizard.services

import android.graphics.Bitmap
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

/**
 * Clicks in a task's sub-routine list: a row opens the parent task's sub-routines; on the Today
 * screen the icon of an occurrence changes its state (x, y: the icon's place on screen).
 */
interface OnSubroutineItemClickListener {
    fun setOnSubRoutineItemClickListener(task: Task?)

    fun changeSubRoutineStateListener(subRoutineOccurrence: TaskOccurrence, x: Int, y: Int, iconBitmap: Bitmap?) {}
}
