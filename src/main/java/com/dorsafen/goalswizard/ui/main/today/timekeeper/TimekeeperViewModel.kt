package com.dorsafen.goalswizard.ui.main.today.timekeeper

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.getSecond

/**
 * The timekeeper of one activity (a task, or an occurrence of a recurring one), shared by its timer and stopwatch
 * pages: what it times, its planned duration (minutes), and how far each page got (seconds).
 */
class TimekeeperViewModel : ViewModel() {

    val taskName = MutableLiveData<String?>()
    val taskNote = MutableLiveData<String?>()
    val taskDurationText = MutableLiveData<String?>()
    /** The planned duration in seconds, posted when the activity or its duration changes. */
    val taskDuration = MutableLiveData<Int?>()
    /** Seconds already kept, posted to bring a page up to date. */
    val updateKeeper = MutableLiveData<Int?>()
    val stopTimer = MutableLiveData<Boolean?>()
    val stopStopWatch = MutableLiveData<Boolean?>()
    val start = MutableLiveData(false)
    val startButtonText = MutableLiveData<String?>()
    val backButtonTouched = MutableLiveData<Boolean?>()

    var timerWorking = false
    var stopwatchWorking = false
    var startStopwatch = false
    var timerValue = 0
    var stopwatchValue = 0
    var seconds = 0

    /** Minutes. */
    var duration = 0
        set(value) {
            field = value
            taskDurationText.postValue(durationText())
            taskDuration.postValue(value * 60)
        }

    /** The unit in use (TimekeeperUnitType.value). */
    var unit: String? = null

    var objectId = 0L
        private set
    var isTaskTimekeeper = true
        private set
    /** The id of the "time is up" alarm. */
    val id: Int
        get() = "timekeeper$objectId".hashCode()
    val applicationName: String
        get() = ApplicationUtil.string.appName()

    private var name: String? = null
    private var note: String? = null

    fun prepareTimeKeeper(any: Any) {
        val task = when (any) {
            is TaskOccurrence -> any.task
            is Task -> any
            else -> null
        }
        isTaskTimekeeper = any !is TaskOccurrence
        objectId = if (any is TaskOccurrence) any.objectId else task?.objectId ?: 0
        unit = (any as? TaskOccurrence)?.unit ?: task?.unit
        name = task?.name
        note = task?.notes
        timerWorking = false
        stopwatchWorking = false
        timerValue = 0
        stopwatchValue = 0
        seconds = 0
        duration = task?.duration ?: 0
        updateUI()
    }

    /** Posts what the pages show again. */
    fun updateUI() {
        taskName.postValue(name)
        taskNote.postValue(note)
        taskDurationText.postValue(durationText())
    }

    private fun durationText(): String = String.format("%02d:%02d:00", duration / 60, duration % 60)

    fun checkUnit(value: String): Boolean = unit == value

    /** The activity's name and the text, for the "time is up" notification. */
    fun getName(text: String): String = if (name.isNullOrEmpty()) text else "$name: $text"

    /** How much of the planned duration [time] seconds are, 0 to 100. */
    fun getPercent(time: Long): Int {
        val full = duration * 60L
        if (full <= 0) return 0
        return (time * 100 / full).coerceIn(0, 100).toInt()
    }

    fun getPercent(time: CharSequence): Int = getPercent(time.toString().getSecond().toLong())

    fun getPercent(time: CharSequence, seconds: Int): Int = getPercent(time.toString().getSecond().toLong() + seconds)
}
