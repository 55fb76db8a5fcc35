package com.dorsafen.goalswizard.ui.main.habits.tracking.trackhabit

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.decimalTrackHabit
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Date

/**
 * The track habit pages, one per habit occurrence of a day (by position): the habit's numerical
 * target and the day's result, stored on the occurrence as text. The set* and update events tell
 * the pages to read again; updateValue carries the position whose result changed.
 */
class TrackHabitViewModel : ViewModel() {
    private var occurrences: List<TaskOccurrence> = emptyList()
    private var date: Date = Date()

    val setNameTrackHabit = MutableLiveData<Boolean?>()
    val setDate = MutableLiveData<Boolean?>()
    val setTarget = MutableLiveData<Boolean?>()
    val setValue = MutableLiveData<Boolean?>()
    val editTextInputType = MutableLiveData<Boolean?>()
    val updateValue = MutableLiveData<Int?>()
    val openTrackingHistoryPage = MutableLiveData<Boolean?>()

    val pageCount: Int
        get() = occurrences.size

    val selectedDate: String
        get() = date.toStringFormat("EEEE, MMM d")

    /** The occurrences to track on [date], one page each. */
    fun setData(occurrences: List<TaskOccurrence>, date: Date) {
        this.occurrences = occurrences
        this.date = date
        setNameTrackHabit.value = true
        setDate.value = true
        setTarget.value = true
        setValue.value = true
        editTextInputType.value = true
    }

    fun getNumericalTarget(position: Int): Double =
        occurrences.getOrNull(position)?.task?.numericalTarget ?: 0.0

    fun getTrackHabitName(position: Int): String = occurrences.getOrNull(position)?.task?.name ?: ""

    /** "8 glasses": the target and the habit's unit. */
    fun getTargetTrackHabit(position: Int): String {
        val task = occurrences.getOrNull(position)?.task ?: return ""
        val target = getNumericalTarget(position)
        val text = if (target > 10) target.toLong().toString() else decimalTrackHabit(target)
        return "$text ${task.unitName}".trim()
    }

    fun getDailyResult(position: Int): Double = occurrences.getOrNull(position)?.dailyResult ?: 0.0

    /**
     * Stores the day's result; reaching the target completes the occurrence, and falling below it
     * takes a completed one back to "Not Started".
     */
    fun setDailyResult(position: Int, value: Double) {
        val occurrence = occurrences.getOrNull(position) ?: return
        if (occurrence.dailyResult == value && occurrence.objectId != 0L) return
        occurrence.result = value.toString()
        occurrence.dailyResult = value
        val target = getNumericalTarget(position)
        if (target > 0 && value >= target) {
            occurrence.status = "Completed"
        } else if (occurrence.status == "Completed") {
            occurrence.status = "Not Started"
        }
        occurrence.save()
    }

    /** How far the day's result is above the target (negative: below). */
    fun getDifference(position: Int): Double = getDailyResult(position) - getNumericalTarget(position)

    /** An occurrence changed on the tracking history page: its page reads it again. */
    fun updateSavedOccurrence(taskOccurrence: TaskOccurrence) {
        val position = occurrences.indexOfFirst {
            (it.objectId != 0L && it.objectId == taskOccurrence.objectId) ||
                (it.taskId == taskOccurrence.taskId && it.date == taskOccurrence.date)
        }
        if (position < 0) return
        occurrences[position].result = taskOccurrence.result
        occurrences[position].dailyResult = taskOccurrence.dailyResult
        occurrences[position].status = taskOccurrence.status
        updateValue.value = position
    }
}
