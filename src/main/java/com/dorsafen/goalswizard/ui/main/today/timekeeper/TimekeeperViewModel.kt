package com.dorsafen.goalswizard.ui.main.today.timekeeper

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.getSecond
import java.util.Date

/**
 * The timekeeper (stopwatch and timer) of a task or an occurrence; for a daily ritual, of its
 * sub-routine occurrences not done yet, one after the other. duration is in minutes; seconds,
 * stopwatchValue and timerValue in seconds. The time kept is stored on the item as on the Today
 * screen: a task's targetValue, an occurrence's result, with the unit and the planned duration;
 * when the app closes it goes to PrefManager instead, and the Today screen applies it.
 */
class TimekeeperViewModel(private val app: Application) : AndroidViewModel(app) {
    private var task: Task? = null
    private var occurrence: TaskOccurrence? = null
    private var ritualOccurrences: List<TaskOccurrence> = emptyList()
    private var ritualIndex = 0

    /** Seconds already kept when the page opened. */
    private var keptSeconds = 0
    private var wasWorking = false

    val taskName = MutableLiveData<String?>()
    val taskNote = MutableLiveData<String?>()
    val taskDurationText = MutableLiveData<String?>()
    /** The planned duration in seconds. */
    val taskDuration = MutableLiveData<Int>()
    /** The seconds already kept, for the page whose unit it is. */
    val updateKeeper = MutableLiveData<Int?>()
    val stopStopWatch = MutableLiveData<Boolean?>()
    val stopTimer = MutableLiveData<Boolean?>()
    val start = MutableLiveData<Boolean>()
    val startButtonText = MutableLiveData<String?>()
    val backButtonTouched = MutableLiveData<Boolean?>()

    /** Set from the duration pickers; setDuration also tells the pages. */
    @set:JvmName("assignDuration")
    var duration = 0
    var seconds = 0
    var stopwatchValue = 0
    var timerValue = 0
    var stopwatchWorking = false
    var timerWorking = false
    var startStopwatch = false
        private set

    @set:JvmName("assignUnit")
    var unit: String? = null

    val isDailyRitual: Boolean
        get() = ritualOccurrences.isNotEmpty()

    val isLastOccurrence: Boolean
        get() = ritualIndex >= ritualOccurrences.lastIndex

    val isTaskTimekeeper: Boolean
        get() = occurrence == null

    val objectId: Long
        get() = occurrence?.objectId ?: task?.objectId ?: 0L

    /** The id of the "time is up" alarm. */
    val id: Int
        get() = objectId.toInt()

    val applicationName: String
        get() = app.getString(R.string.app_name)

    /** [objectTask]: a Task (a daily ritual: its sub-routine occurrences) or a TaskOccurrence. */
    fun prepareTimeKeeper(objectTask: Any) {
        ritualOccurrences = emptyList()
        ritualIndex = 0
        backButtonTouched.value = null
        when (objectTask) {
            is TaskOccurrence -> load(objectTask.task, objectTask)
            is Task -> {
                val open = objectTask.occurrences.filter { !it.isCompleted && !it.isSkipped }
                if (objectTask.isDailyRoutine && open.isNotEmpty()) {
                    ritualOccurrences = open
                    load(open[0].task, open[0])
                } else {
                    load(objectTask, null)
                }
            }
        }
    }

    /** The next sub-routine of the daily ritual. */
    fun prepareNextTimeKeeper() {
        if (ritualIndex >= ritualOccurrences.lastIndex) return
        ritualIndex++
        val next = ritualOccurrences[ritualIndex]
        load(next.task, next)
        updateUI()
    }

    private fun load(task: Task?, occurrence: TaskOccurrence?) {
        this.task = task
        this.occurrence = occurrence
        duration = task?.duration ?: 0
        if (occurrence != null) {
            unit = occurrence.unit
            keptSeconds = occurrence.dailyResult?.toInt() ?: 0
            wasWorking = false
        } else {
            unit = task?.unit
            keptSeconds = task?.targetValue?.toInt() ?: 0
            wasWorking = task?.timeKeeperWorking == true
            if (wasWorking) {
                val since = ((Date().time - (task?.workingTimekeeperTime ?: 0L)) / 1000).toInt()
                if (since > 0) keptSeconds += since
            }
        }
        seconds = 0
        stopwatchValue = if (checkUnit(TimekeeperUnitType.STOPWATCH.value)) keptSeconds else 0
        timerValue = if (checkUnit(TimekeeperUnitType.TIMER.value)) keptSeconds else 0
        stopwatchWorking = false
        timerWorking = false
        startStopwatch = false
    }

    /** Posts the item's values for the pages (on each page's creation). */
    fun updateUI() {
        val item = task
        taskName.value = item?.name ?: ""
        taskNote.value = item?.notes ?: ""
        taskDurationText.value = item?.getDuration() ?: ""
        startStopwatch = false
        taskDuration.value = duration * 60
        updateKeeper.value = keptSeconds
        startStopwatch = wasWorking && checkUnit(TimekeeperUnitType.STOPWATCH.value)
        start.value = wasWorking
        startButtonText.value = if (keptSeconds > 0) app.getString(R.string.continue_str) else null
    }

    fun setDuration(duration: Int) {
        this.duration = duration
        taskDuration.value = duration * 60
    }

    fun setUnit(value: String) {
        unit = value
    }

    fun checkUnit(value: String): Boolean = unit == value

    fun stopWatcherWorking(): Boolean = stopwatchWorking

    fun stopTimer() {
        stopTimer.value = true
    }

    fun stopStopwatch() {
        stopStopWatch.value = true
    }

    /** The elapsed part of the planned duration, 0..100; [time] a "HH:MM:SS" text. */
    fun getPercent(time: CharSequence, seconds: Int = 0): Int = percentOf(time.toString().getSecond() + seconds.toLong())

    /** The same for [time] seconds. */
    fun getPercent(time: Long): Int = percentOf(time)

    private fun percentOf(time: Long): Int {
        val full = duration * 60L
        if (full <= 0) return 0
        return (time * 100 / full).toInt().coerceIn(0, 100)
    }

    /** The "time is up" notification text. */
    fun getName(timeIsUp: String): String = "${task?.name ?: ""}: $timeIsUp"

    /**
     * Done (clickDone) stores the time kept on the item, and completes the sub-routine's
     * occurrence when asked; back or closing the app keeps the timekeeper going: the state goes
     * to PrefManager when the app closes (saveShP) and to the item otherwise.
     */
    suspend fun save(saveShP: Boolean, clickDone: Boolean, completeSubRoutine: Boolean) {
        val kept = if (checkUnit(TimekeeperUnitType.TIMER.value)) timerValue else stopwatchValue
        val working = !clickDone && (stopwatchWorking || timerWorking)
        val item = occurrence
        val itemTask = task
        if (saveShP && !clickDone) {
            PrefManager.timekeeperType = if (item != null) "taskOccurrence" else "task"
            PrefManager.timekeeperUnit = unit ?: ""
            PrefManager.timekeeperValue = kept
            PrefManager.timekeeperDuration = duration
            PrefManager.timekeeperObjectId = objectId
            PrefManager.timekeeperIsWorking = working
            PrefManager.timekeeperWorkingTime = Date().time
            return
        }
        if (item != null) {
            item.unit = unit
            item.result = kept.toString()
            if (completeSubRoutine) item.status = "Completed"
            item.save().await()
        } else if (itemTask != null) {
            itemTask.unit = unit
            itemTask.targetValue = kept.toDouble()
            itemTask.duration = duration
            itemTask.timeKeeperWorking = working
            itemTask.workingTimekeeperTime = Date().time
            itemTask.save().await()
        }
    }
}
