package com.dorsafen.goalswizard.ui.main.goals.milestone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import java.util.Date

/**
 * The milestone (a Goal with parentObjectId) that the milestone details screen sets or edits.
 * The screen works on tempMilestone, a copy, so leaving without Done changes nothing; save writes
 * the screen's values onto the milestone and stores it.
 */
class MilestoneDetailsViewModel(private val app: Application) : AndroidViewModel(app) {
    var isEdit = false

    /** isEdit, under the name the plan screen's menu uses. */
    @set:JvmName("assignEdit")
    var edit: Boolean
        get() = isEdit
        set(value) {
            isEdit = value
        }

    /** The milestone being set or edited; setting it is setMilestone. */
    @set:JvmName("assignMilestone")
    var milestone: Goal
        get() = current
        set(value) {
            setMilestone(value)
        }

    private var current: Goal = Goal()

    @get:JvmName("tempMilestoneValue")
    var tempMilestone: Goal = Goal()
        private set

    val tempMilestoneLiveData = MutableLiveData<Goal>()

    fun setMilestone(goal: Goal) {
        current = goal
        tempMilestone = Goal(
            parentObjectId = goal.parentObjectId,
            name = goal.name,
            achieveDate = goal.achieveDate,
            quantitativeTarget = goal.quantitativeTarget,
            note = goal.note,
            unitId = goal.unitId
        ).apply { unitObject = goal.unitObject }
        tempMilestoneLiveData.value = tempMilestone
    }

    /** The copy the screen edits (the units screen sets its unit). */
    fun getTempMilestone(): Goal = tempMilestone

    fun getTitle(): String = app.getString(if (isEdit) R.string.edit_milestone else R.string.set_milestone)

    /** "Monday | Mar 2, 2026"; [monthOfYear] is zero-based, as the date picker gives it. */
    fun getDateFormat(year: Int, monthOfYear: Int, dayOfMonth: Int): CharSequence {
        val date = Calendar.getInstance().apply { set(year, monthOfYear, dayOfMonth) }.time
        return "${date.toStringFormat("EEEE")} | ${date.toStringFormat("MMM d, yyyy")}"
    }

    /** [quantitativeTarget] is the typed text; empty (or not a number) is no target (0). */
    fun save(name: String, note: String?, unitId: Long, quantitativeTarget: String, achieveDate: Date?) {
        current.apply {
            this.name = name
            this.note = note
            this.unitId = unitId
            unitObject = tempMilestone.unitObject
            this.quantitativeTarget = quantitativeTarget.toDoubleOrNull() ?: 0.0
            this.achieveDate = achieveDate
        }.save()
    }
}
