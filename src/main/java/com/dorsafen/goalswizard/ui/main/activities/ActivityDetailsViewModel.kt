/*
 * Backs the screen for adding or editing an activity, routine or daily ritual. It holds the edited
 * Task, some loose fields, and LiveData for time, duration, interval, dates, frequency, goal,
 * priority and sub-items, and it turns these into display labels. setTask copies a Task into this
 * state and then calls initialize, which picks the default Google Calendar switch; label LiveData
 * rebuild whenever their sources change. save validates the inputs, writes every field back onto
 * the Task, may enable goal auto tracking behind a confirmation dialog, then saves the task and,
 * once that completes, its sub-items and image. Google Calendar account setup runs on GlobalScope
 * coroutines and reports errors to the fragment on the main thread.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.extensions.getDays
import com.dorsafen.goalswizard.extensions.getHours
import com.dorsafen.goalswizard.extensions.getMinutes
import com.dorsafen.goalswizard.extensions.isAfternoon
import com.dorsafen.goalswizard.extensions.isMorning
import com.dorsafen.goalswizard.extensions.toDisplayTimeString
import com.dorsafen.goalswizard.extensions.toTimeString
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.main.googleplay.GooglePlay
import com.dorsafen.goalswizard.wizard.GoogleCalendarManager
import com.dorsafen.goalswizard.wizard.WizardException
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.toTime
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizardenums.ActivityDetailState
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The Application is kept so strings, fonts and display time formats can be resolved without
 * holding a fragment.
 */
class ActivityDetailsViewModel(private val app: Application) : AndroidViewModel(app) {

    private val fontSFProTextRegular: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!
    private val fontSFProTextSemiBold: Typeface = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!

    internal val googleCalendarManager = GoogleCalendarManager(app)
    val taskLiveData = MutableLiveData<Task>()
    /**
     * Selects which text the title getter returns; it stays ADD_ACTIVITY until a caller changes
     * it.
     */
    var state: ActivityDetailState =
        ActivityDetailState.ADD_ACTIVITY
    val menuResourceId = R.menu.cancel_done

    /**
     * Loose copies of editable task fields: setTask fills them from the task and save writes them
     * back, so edits stay off the Task until save.
     */
    var name: String? = null
    var unitId: Long = 0
    var numericalTargetUnit: String = ""
    var note: String? = null
    var numericalTarget: Double? = null
    /**
     * Image picked for the activity; when non-null, save stores it as a File owned by the task
     * after the task itself has been saved.
     */
    var imageBitmap: Bitmap? = null

    val timeLiveData = MutableLiveData<Date>()

    /**
     * Several explicit times; when non-empty they take priority over timeLiveData in the time
     * label, and resetTimes folds them back into a single time.
     */
    val timesLiveData = MutableLiveData<MutableList<Date>>()

    /**
     * Day part names ("Morning", "Afternoon", "Evening") shown in place of a time when no single
     * time is set.
     */
    val dayPartsLiveData = MutableLiveData<List<String>>()

    val units = MutableLiveData<Unit>()

    val timeLabelLiveData = MediatorLiveData<CharSequence>()
    /**
     * Always receives only the single time string, even when the main label shows several times or
     * day parts.
     */
    val firstOccurrenceLabelLiveData = MediatorLiveData<CharSequence>()

    /**
     * duration is calculated in minutes, e.g. value of 180 minutes = 3 hours
     */

    val durationLiveData = MutableLiveData<Int>()

    val allDayLiveData = MutableLiveData<Boolean>()

    /**
     * interval is calculated in minutes, e.g. value of 180 minutes = 3 hours
     */

    val repeatIntervalLiveData = MutableLiveData<Int>()

    /**
     * Whether a time was set at the last label rebuild, so initialize runs only when the time
     * moves between null and non-null.
     */
    private var timeWasSet = false

    init {
        // All four time sources route to the same rebuild, so a change to any one of them
        // recomputes both time labels from the current values of all four.
        timeLabelLiveData.addSource(timeLiveData) {
            bindTimeLabels()
        }

        timeLabelLiveData.addSource(repeatIntervalLiveData) {
            bindTimeLabels()
        }

        timeLabelLiveData.addSource(timesLiveData) {
            bindTimeLabels()
        }

        timeLabelLiveData.addSource(dayPartsLiveData) {
            bindTimeLabels()
        }

        // MediatorLiveData only runs its addSource callbacks while it has an active observer. This
        // permanent observer keeps the time sources live without any UI observing. A label rebuild
        // re-runs initialize() and recomputes the calendar flag only when a time becomes set or unset.
        timeLabelLiveData.observeForever {
            if (checkIfTimeSet() != timeWasSet) {
                timeWasSet = checkIfTimeSet()
                initialize()
            }
        }
    }

    val durationLabelLiveData = Transformations.map(durationLiveData) {
        // A duration of zero or less yields null, which leaves the label empty.
        if (it > 0) {

            val days = getDays(it)
            val hours = getHours(it)
            val minutes = getMinutes(it)

            val daysString = if (days > 0) "$days d " else ""

            // Either a 24 hour figure from the helper or the all-day flag shows "All Day" instead
            // of any days, hours and minutes.
            if (hours == 24 || allDayLiveData.value == true) {
                "All Day"
            } else {
                // Zero parts are dropped; for example helper results of 0 days, 2 hours and 15
                // minutes give "2 h 15 min", and 0 days, 0 hours and 45 minutes give "45 min".
                if (hours > 0 && minutes > 0) "$daysString$hours h $minutes min" else if (hours > 0) "$daysString$hours h" else "$daysString$minutes min"
            }
        } else {
            null
        }
    }

    val repeatIntervalLabelLiveData = Transformations.map(repeatIntervalLiveData) {
        // Same hour and minute formatting as the duration label, but with no days, no all-day case
        // and a fixed text colour.
        getDurationString(it)
    }

    val startDateLiveData = MutableLiveData<Date>()

    /**
     * Both date labels are built by getDate, so a null date gives a null label.
     */
    val startDateLabelLiveData = Transformations.map(startDateLiveData) {
        getDate(it)
    }

    val endDateLiveData = MutableLiveData<Date>()
    val endDateLabelLiveData = Transformations.map(endDateLiveData) {
        getDate(it)
    }

    /**
     * Repeats per day; setTask stores 1 for any task count of 1 or less, so 0 becomes 1 and 3
     * stays 3.
     */
    var frequencyRepetitionCount = MutableLiveData<Int>()
    val frequencyRepetitionLabel = MutableLiveData<CharSequence>()
    /**
     * Only frequencyRepetitionCount feeds this mediator, and nothing here observes it forever, so
     * its label is rebuilt only while the UI observes it.
     */
    val frequencyLabelLiveData = MediatorLiveData<CharSequence>()

    init {

        frequencyLabelLiveData.addSource(frequencyRepetitionCount) {
            bindFrequencyLabels()
        }
    }

    val durationDaysLabelLiveData = Transformations.map(durationLiveData) {
        // Chooses the singular or plural word shown next to the pickers; only a value of exactly 1
        // gives the singular.
        if (getDays(it) == 1) "day" else "days"
    }

    val durationHoursLabelLiveData = Transformations.map(durationLiveData) {
        if (getHours(it) == 1) "hour" else "hours"
    }

    val repeatIntervalHoursLabelLiveData = Transformations.map(repeatIntervalLiveData) {
        if (getHours(it) == 1) "hour" else "hours"
    }

    /**
     * Read on demand from the current task, so it only reflects the right kind of item after
     * setTask.
     */
    val nameHint: String
        get() {
            val task = taskLiveData.value
            return if (task?.isDailyRoutine == true) {
                app.getString(R.string.enter_name_of_daily_ritual)
            } else {
                app.getString(R.string.enter_activity)
            }
        }

    val linkedGoalLiveData = MutableLiveData<Goal>()

    val isAddedToGoogleCalendar = MutableLiveData<Boolean>()

    val subTaskLiveData = MediatorLiveData<List<SubTasks>>()

    val subRoutinesLiveData = MediatorLiveData<List<Task>>()

    var duplicateTaskSubTaskList: List<SubTasks>? = null

    val subtaskHint: String
        get() {
            val task = taskLiveData.value
            return if (task?.isDailyRoutine == true) {
                app.getString(R.string.sub_routines)
            } else {
                app.getString(R.string.sub_tasks)
            }
        }

    val isDailyRoutine: Boolean
        get() {
            return taskLiveData.value?.isDailyRoutine == true
        }

    val taskPriorityLiveData = MediatorLiveData<PriorityType>()

    /**
     * The setter mirrors the flag onto the current task, if there is one, so validateReminder,
     * which reads task.isRecurring, agrees with this field.
     */
    var isRecurring: Boolean = false
        set(value) {
            field = value
            taskLiveData.value?.isRecurring = value
        }

    /**
     * ADD and EDIT differ only for one-off activities. Any recurring task, and every other state,
     * shows the daily ritual or routine title depending on isDailyRoutine.
     */
    val title: String
        get() {
            return when (state) {
                ActivityDetailState.ADD_ACTIVITY -> {
                    if (isRecurring) {
                        if (isDailyRoutine) app.getString(R.string.daily_ritual) else app.getString(
                            R.string.schedule_routine
                        )
                    } else {
                        app.getString(R.string.add_activity)
                    }
                }
                ActivityDetailState.EDIT_ACTIVITY -> {
                    if (isRecurring) {
                        if (isDailyRoutine) app.getString(R.string.daily_ritual) else app.getString(
                            R.string.schedule_routine
                        )
                    } else {
                        app.getString(R.string.edit_activity)
                    }
                }
                else -> {
                    if (isDailyRoutine) app.getString(R.string.daily_ritual) else app.getString(
                        R.string.schedule_routine
                    )
                }
            }
        }

    /**
     * A null value, meaning nothing has been posted yet, reads as false.
     */
    val isGoogleCalendarEnabled: Boolean
        get() {
            return isAddedToGoogleCalendar.value ?: false
        }

    val setRecurring: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    /**
     * Last value computed by initialize, which then posts it to isAddedToGoogleCalendar.
     */
    private var googleCalendarEnabled = false

    /**
     * A stored unit id wins over free text. unitId above 0 reads the name from the task's unit
     * object (empty if that is missing); otherwise the free-text unit is used, and otherwise the
     * result is empty.
     */
    val unitName: String
        get() {
            return if (unitId > 0) {
                taskLiveData.value?.unitObject?.name ?: ""
            } else if (numericalTargetUnit.isNotEmpty()) {
                numericalTargetUnit
            } else {
                ""
            }
        }

    val setUnit: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    /**
     * Formats "weekday | date" with the weekday in the semibold font and the rest in the regular
     * one. The second range starts at weekDay.lastIndex + 3, which equals weekDay.length + 2. For
     * "Monday" (6 letters) the semibold range is 0 to 6 and the regular range starts at 8, the
     * space just before the date, so the " |" between them keeps its default style.
     */
    private fun getDate(selectedDate: Date?): CharSequence? {
        return selectedDate?.let {
            val day = it.toStringFormat("MMM d, yyyy")
            val weekDay = it.toStringFormat("EEEE")

            val weekDayString = (weekDay + " | " + day).setTextAppearance(
                fontSFProTextSemiBold, end = weekDay.length
            )
            weekDayString.setTextAppearance(
                fontSFProTextRegular,
                start = weekDay.lastIndex + 3,
                end = weekDayString.length
            )
        }
    }

    /**
     * Shared by the interval label and the combined interval-and-time text. Zero or less gives
     * null; positive values give hours and minutes in a fixed colour.
     */
    private fun getDurationString(it: Int) = if (it > 0) {
        val hours = getHours(it)
        val minutes = getMinutes(it)
        val intervalMessage = if (hours > 0 && minutes > 0) {
            "$hours h $minutes min"
        } else if (hours > 0) {
            "$hours h"
        } else {
            "$minutes min"
        }
        intervalMessage.setTextAppearance(
            integer = Color.parseColor("#3A484F")
        )
    } else {
        null
    }

    /**
     * Picks the label in this order: the list of times joined with ", "; then the day parts, if no
     * single time is set; then the single time alone when there is no interval (or no time);
     * otherwise the repetition string combining interval and time.
     */
    private fun bindTimeLabels() {
        val selectedTime = timeLiveData.value
        val times = timesLiveData.value
        val timeString: String = selectedTime?.toDisplayTimeString(app.applicationContext).orEmpty()
        val dayParts = dayPartsLiveData.value.orEmpty()
        val repeatInterval = repeatIntervalLiveData.value ?: 0

        if (!times.isNullOrEmpty()) {
            val timesString =
                times.joinToString(separator = ", ") { it.toDisplayTimeString(app.applicationContext).toString() }
            timeLabelLiveData.value = timesString
        } else if (timeString.isEmpty() && dayParts.isNotEmpty()) {
            val dayPartsString = dayParts.joinToString(separator = ", ")
            timeLabelLiveData.value = dayPartsString
        } else if (repeatInterval == 0 || timeString.isEmpty()) {
            timeLabelLiveData.value = timeString
        } else {
            timeLabelLiveData.value = app.applicationContext.getString(
                R.string.repetition_time_label_text,
                getDurationString(repeatInterval),
                timeString
            )
        }
        firstOccurrenceLabelLiveData.value = timeString
    }

    /**
     * Collapses a multi-time setup into a single time: the first listed time becomes the time and
     * the list is emptied. Each assignment re-runs bindTimeLabels.
     */
    fun resetTimes() {
        if (!timesLiveData.value.isNullOrEmpty()) {
            timeLiveData.value = timesLiveData.value?.first()
            timesLiveData.value = mutableListOf()
        }

        // A null interval is also reset to 0. An interval that is already 0 is left alone to avoid
        // an extra emission, which would rebuild the labels.
        if (repeatIntervalLiveData.value == null || repeatIntervalLiveData.value != 0) {
            repeatIntervalLiveData.value = 0
        }
    }

    /**
     * Maps each date to a day part and keeps each part once, in the order first met. For example,
     * dates classed as morning, evening and morning give ["Morning", "Evening"]. An empty date
     * list clears the parts.
     */
    fun setDayPartWithDates(dates: List<Date>) {
        if (ApplicationUtil.flavor == "GoalsWizard") {
            // day parts are not set in the GoalsWizard flavor
            return
        }
        val dayParts = mutableListOf<String>()
        dates.forEach { date ->
            when {
                date.isMorning() -> {
                    if (!dayParts.contains("Morning")) {
                        dayParts.add("Morning")
                    }
                }
                date.isAfternoon() -> {
                    if (!dayParts.contains("Afternoon")) {
                        dayParts.add("Afternoon")
                    }
                }
                else -> {
                    if (!dayParts.contains("Evening")) {
                        dayParts.add("Evening")
                    }
                }
            }
        }
        dayPartsLiveData.value = dayParts
    }


    /**
     * False when no task has been set; only a loaded task whose objectId is 0 counts as new.
     */
    fun isNewTask(): Boolean {
        val task = taskLiveData.value
        return task != null && task.objectId == 0L
    }

    /**
     * Blocks the calling thread until the unit and goal lookups finish. On return every field is
     * filled except the values sent with postValue, which arrive later on the main thread.
     */
    fun setTask(task: Task) = runBlocking {

        // Clears sub-items left from a previously loaded task. postValue delivers only the last
        // posted value, so a task that has sub-items ends up with its own list.
        subTaskLiveData.postValue(null)
        subRoutinesLiveData.postValue(null)

        // An existing unit object is kept; only a missing one is resolved from the unit table.
        if (task.unitObject == null) {
            task.initUnit(com.dorsafen.goalswizard.wizard.database.models.Unit.get().await())
        }

        // The task must be published before the fields below. The isRecurring setter writes
        // through to taskLiveData.value, and each time-related assignment rebuilds the labels,
        // which can call initialize(), which reads the task.
        taskLiveData.value = task

        name = task.name
        note = task.notes
        numericalTarget = task.numericalTarget
        numericalTargetUnit = task.numericalTargetUnit
        unitId = task.unitId

        // Assigned through the property setter, which writes the same value back to the task.
        isRecurring = task.isRecurring
        setRecurring.value = isRecurring

        timeLiveData.value = task.safeTime?.toTime()
        durationLiveData.value = task.duration
        allDayLiveData.value = task.isAllDay
        repeatIntervalLiveData.value = task.timeInterval
        // Times that toTime can't parse are dropped rather than failing the load.
        timesLiveData.value = task.times.mapNotNull { time -> time.toTime() }.toMutableList()
        dayPartsLiveData.value = task.dayParts
        // A task without a schedule date starts from today's date, passed through removeTime.
        startDateLiveData.value = task.safeScheduleDate ?: Date().removeTime()
        endDateLiveData.value = task.safeEndDate

        // A new activity added from a goal's plan comes with the goal (or milestone) as parentGoalId.
        if (task.goalId == 0L) task.goalId = task.parentGoalId
        // A goal id of 0 means no lookup, so linkedGoalLiveData gets whatever goal object the task
        // already carried, possibly null.
        if (task.goalId > 0) {
            val goal = Goal.findById(task.goalId).await()
            task.goal = goal
        }
        linkedGoalLiveData.value = task.goal

        taskPriorityLiveData.postValue(task.priorityLevel)

        frequencyRepetitionCount.value =
            if (task.repeatCountPerDay > 1) task.repeatCountPerDay else 1

        if (task.subTasksList.isNotEmpty()) {
            subTaskLiveData.postValue(task.subTasksList)
        }
        if (task.subRoutines.isNotEmpty()) {
            subRoutinesLiveData.postValue(task.subRoutines)
        }

        // Runs after every field is in place so the calendar default uses the loaded time; the
        // label observer may already have called it once during the assignments above.
        initialize()
    }

    fun initialize() = runBlocking {
        // With no task or no settings row, the calendar switch is left as it was.
        val task = taskLiveData.value ?: return@runBlocking
        val userSettings = Settings.get().await().firstOrNull() ?: return@runBlocking

        task.initUnit(com.dorsafen.goalswizard.wizard.database.models.Unit.get().await())

        // With no time set the switch is off. A saved task (objectId not 0), or one that has an
        // event id, is on only when both its flag and its event id are present. A new task without
        // an event id takes the user's googleCalendar setting.
        googleCalendarEnabled = if (timeLiveData.value != null) {
            if ((task.objectId != 0L) || !task.googleCalendarEventId.isNullOrEmpty()) {
                task.isAddedToGoogleCalendar && !task.googleCalendarEventId.isNullOrEmpty()
            } else {
                userSettings.googleCalendar
            }
        } else {
            false
        }

        isAddedToGoogleCalendar.postValue(googleCalendarEnabled)
    }

    fun setTaskDate(date: Date?) {
        taskLiveData.value?.date = date
    }

    fun setDuration(days: Int, hours: Int, minutes: Int) {
        // Stored as total minutes: 1 day, 2 hours and 30 minutes give 1440 + 120 + 30 = 1590.
        durationLiveData.value = days * 24 * 60 + hours * 60 + minutes
    }

    fun setRepeatInterval(hours: Int, minutes: Int) {
        // Stored as total minutes: 1 hour 30 minutes give 90.
        repeatIntervalLiveData.value = hours * 60 + minutes
    }

    /**
     * month uses Calendar's zero-based numbering (0 is January). Calendar.set keeps the current
     * time-of-day fields, so the result goes through removeTime.
     */
    fun setStartDate(year: Int, month: Int, dayOfMonth: Int) {
        val scheduleDateCalendar = Calendar.getInstance().also {
            it.set(year, month, dayOfMonth)
        }
        startDateLiveData.value = scheduleDateCalendar.time.removeTime()

    }

    fun setEndDate(year: Int, month: Int, dayOfMonth: Int) {
        val scheduleDateCalendar = Calendar.getInstance().also {
            it.set(year, month, dayOfMonth)
        }
        endDateLiveData.value = scheduleDateCalendar.time.removeTime()

    }

    /**
     * validate throws WizardException before anything is written, so a failed save leaves the task
     * untouched. Otherwise save copies every field, runs the goal auto-tracking step, then starts
     * the task save. The auto-tracking step runs callback either at once or when OK is pressed, so
     * callback can run before the task save has started. Once the save completes, sub-items of a
     * new task and the image are saved.
     */
    fun save(
        context: Context?,
        date: Date?,
        repeatCount: Int = 0,
        repeatDays: String = "",
        repeatType: String = "",
        repeatMonths: String = "",
        repetitionInterval: Int = 1,
        isReminderEnabled: Boolean,
        reminderInterval: Int,
        isAddedToGoogleCalendar: Boolean,
        repeatCountPerDay: Int = 0,
        taskPriority: PriorityType,
        taskColor: String = "",
        callback: Runnable
    ) {
        val task = taskLiveData.value ?: return

        validate(isRecurring, name, repeatType, repeatDays)

        task.name = name
        task.notes = note

        task.isRecurring = isRecurring
        // Missing values fall back to an empty string, 0 or false, so none of these fields is
        // written as null.
        task.safeTime = timeLiveData.value?.toTimeString() ?: ""
        task.duration = durationLiveData.value ?: 0
        task.isAllDay = allDayLiveData.value ?: false
        task.timeInterval = repeatIntervalLiveData.value ?: 0

        task.date = date

        // Unlinking the goal in the UI writes 0.
        task.goalId = linkedGoalLiveData.value?.objectId ?: 0

        task.priorityLevel = taskPriority

        task.safeRepeatCount = repeatCount
        task.safeRepeatDays = repeatDays
        task.safeRepeatType = repeatType
        task.safeMonths = repeatMonths
        task.safeRepetitionInterval = repetitionInterval
        task.safeReminderEnabled = isReminderEnabled
        task.safeReminderInterval = reminderInterval
        task.isAddedToGoogleCalendar = isAddedToGoogleCalendar

        task.repeatCountPerDay = repeatCountPerDay
        task.color = taskColor

        // Only recurring tasks keep a numeric target; a one-off task has its target, unit text and
        // unit id reset.
        if (isRecurring) {
            task.numericalTarget = numericalTarget
            task.numericalTargetUnit = numericalTargetUnit
            task.unitId = unitId
        } else {
            task.numericalTarget = 0.0
            task.numericalTargetUnit = ""
            task.unitId = 0
        }

        task.times = timesLiveData.value?.map { time -> time.toTimeString() }?.toMutableList() ?: mutableListOf()
        task.dayParts = dayPartsLiveData.value ?: mutableListOf()

        task.safeScheduleDate = startDateLiveData.value ?: Date().removeTime()
        task.safeEndDate = endDateLiveData.value

        // A new recurring task gets today's date in place of the date argument.
        if (task.objectId <= 0 && isRecurring) {
            task.date = Date().removeTime()
        }

        // Runs, blocking, before the task save begins. It reads the in-memory task's isRecurring
        // and numericalTarget, so it must follow the assignments above.
        initGoalAutoTrackingStats(context, task, callback)
        // Captured before save, because the completion handler needs to know whether the task was
        // new while it uses task.objectId as the owner id of the sub-items and the image.
        val isNewTask = task.objectId == 0L
        task.save().invokeOnCompletion {
            if (isNewTask) {
                // A new daily routine links only its sub-routines, and any other new task links
                // only its sub-tasks; for an existing task, sub-items are not saved here.
                if (isDailyRoutine && subRoutinesLiveData.value != null) {
                    subRoutinesLiveData.value?.forEach {
                        it.dailyRoutineId = task.objectId
                        it.save()
                    }
                } else if (subTaskLiveData.value != null) {
                    subTaskLiveData.value?.forEach {
                        it.parentId = task.objectId
                        it.save()
                    }
                }
            }
            if (imageBitmap != null) {
                val file = File(
                    documentType = "activity",
                    ownerId = task.objectId
                )
                // Re-reads the field, so a bitmap cleared in the meantime skips the file.
                file.setBitmap(imageBitmap ?: return@invokeOnCompletion)
                file.save()
            }
        }

        GooglePlay.requestRateApp()
    }

    private fun initGoalAutoTrackingStats(context: Context?, task: Task, callback: Runnable) {
        runBlocking {
            loadGoalAndEnableAutoTracking(task, context, callback)
        }
    }

    // Loads the task's goal and units; for a recurring numeric task whose goal has no tracking status yet,
    // enables auto tracking and tells the user before running the callback.
    private suspend fun loadGoalAndEnableAutoTracking(task: Task, context: Context?, callback: Runnable) : Unit {
        // Loads the goal only when an id is set and no goal object is attached yet.
        if (task.goalId != 0L && task.goal == null) task.goal = Goal.Companion.findById(task.goalId).await()
        if (task.goal?.unitIsNotEmpty() == true) {
            val units = com.dorsafen.goalswizard.wizard.database.models.Unit.Companion.get().await()
            task.goal?.initUnit(units)
        }
        // A task without a unit of its own lends the goal the unit object from the task currently
        // being edited.
        if (task.unitIsEmpty()) task.goal?.unitObject = taskLiveData.value?.unitObject
        val numericalTarget = task.numericalTarget
        // Leaves without changes unless all of these hold: the task is recurring, it has a goal,
        // its target is above 0, and the goal's autoTrackingStatus is an empty string. A null
        // status also leaves. For example, a target of 5 with status "" continues, while status
        // "enabled" stops here.
        if (!task.isRecurring || task.goal == null || !((numericalTarget ?: 0.0) > 0.0) || task.goal?.autoTrackingStatus?.isEmpty() != true) {
            callback.run()
            return
        }
        // Second exit, taken when the goal and the task both have unit names and the names differ;
        // `a == b != true` reads as `(a == b) != true`.
        if (task.goal?.unitObject?.name?.isNotEmpty() == true && !task.unitIsEmpty() && task.goal?.unitObject?.name == task.unitName != true) {
            callback.run()
            return
        }
        // Marks the goal as tracked with a discrete target and saves it before asking the user
        // anything.
        task.goal?.autoTrackingStatus = "enabled"
        task.goal?.targetType = "discrete"
        task.goal?.save()
        // The callback runs only from OK, and the dialog can't be cancelled, so it always waits for
        // the user; with a null context no dialog is shown and the callback runs at once.
        if (context == null) {
            callback.run()
            return
        }
        AlertDialog.Builder(ContextThemeWrapper(context, R.style.AlertDialogCustom)).setMessage(context.getString(R.string.goal_tracking_stats_enable_message)).setPositiveButton(context.getString(R.string.ok)) { _, _ -> callback.run() }.setCancelable(false).create().show()
    }

    /** The task has no unit of its own (no unit object, no target unit text, no unit name). */
    private fun Task.unitIsEmpty() = unitName.isEmpty()

    /**
     * Runs the checks in a fixed order, so the first failing rule picks the message; for example,
     * a blank name with an empty repeatType gives the combined name-and-repetition message.
     * Whitespace-only strings count as missing.
     */
    private fun validate(
        isRecurring: Boolean,
        name: String?,
        repeatType: String?,
        repeatDays: String?
    ) {
        val isNameValid = !name.isNullOrEmpty() && !name.isBlank()
        if (isRecurring) {
            val isValidRepeat = !repeatType.isNullOrEmpty() && !repeatType.isBlank()
            // Both "Weekly" and "PerDay" require repeatDays; other repeat types don't.
            val isValidWeek = if (repeatType == "Weekly") {
                !repeatDays.isNullOrEmpty() && !repeatDays.isBlank()
            } else {
                true
            }
            val isValidRepetitionDays = if (repeatType == "PerDay") {
                !repeatDays.isNullOrEmpty() && !repeatDays.isBlank()
            } else {
                true
            }
            if (!isNameValid && !isValidRepeat) {
                throw WizardException(
                    0,
                    "Please set 'Activity Name' and 'Repetition' before continuing."
                )
            }
            if (!isNameValid && !isValidWeek) {
                throw WizardException(
                    0,
                    "Please set 'Activity Name' and select days for 'Specific Days' before continuing."
                )
            }
            if (!isValidRepeat) {
                throw WizardException(0, "Please set 'Repetition' before continuing.")
            }
            if (!isValidWeek) {
                throw WizardException(
                    0,
                    "Please select days for 'Specific Days' before continuing."
                )
            }
            if (!isValidRepetitionDays) {
                throw WizardException(
                    0,
                    "Please select the Repetition days for this routine"
                )
            }
            // A recurring daily routine also needs at least one sub-routine before it can be
            // saved.
            if (isDailyRoutine) {
                val subRoutines = subRoutinesLiveData.value
                if (subRoutines.isNullOrEmpty()) {
                    throw WizardException(
                        0,
                        app.getString(R.string.please_add_at_least_one_sub_routine)
                    )
                }
            }
        }
        // A non-recurring task reaches only this check.
        if (!isNameValid) {
            throw WizardException(0, "Please set 'Activity Name' before continuing.")
        }
    }

    /**
     * Turning the switch on validates first, and a thrown WizardException means the new value is
     * not posted. Turning it off always posts.
     */
    fun setCalendarEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            validateReminder()

        }

        isAddedToGoogleCalendar.postValue(isEnabled)
    }

    /**
     * The time may come from the stored task or from the screen. A recurring task needs no date,
     * but every task needs a time. The order of the checks picks the message: missing both date
     * and time gives the combined message.
     */
    private fun validateReminder() {

        val task = taskLiveData.value ?: return
        val timeValue = timeLiveData.value

        if (!task.isRecurring && task.date == null && (task.safeTime.isNullOrEmpty() && timeValue == null)) {
            throw WizardException(
                0,
                app.getString(R.string.please_set_the_date_and_time_in_order_to_sync_with_the_google_calendar)
            )
        }

        if (!task.isRecurring && task.date == null) {
            throw WizardException(
                0,
                app.getString(R.string.please_set_the_date_in_order_to_sync_with_the_google_calendar)
            )
        }

        if (task.safeTime.isNullOrEmpty() && timeValue == null) {
            throw WizardException(
                0,
                app.getString(R.string.please_set_the_time_in_order_to_sync_with_the_google_calendar)
            )
        }
    }

    /**
     * Used by the time-label observer to detect a time becoming set or unset.
     */
    fun checkIfTimeSet() = timeLiveData.value != null

    /**
     * Initialises the calendar manager off the main thread. Any error is reported on the main
     * thread, and only while the fragment is still attached to an activity. Auth errors the user
     * can resolve take their own report path.
     */
    fun addToGoogleCalendar(fragment: Fragment) {
        GlobalScope.launch {
            try {
                googleCalendarManager.initialize()
            } catch (userRecoverableException: UserRecoverableAuthIOException) {
                if (fragment.activity != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        reportAddToCalendarAuthError(
                            fragment,
                            userRecoverableException
                        )
                    }
                }
            } catch (e: Exception) {
                if (fragment.activity != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        reportAddToCalendarError(
                            fragment,
                            this@ActivityDetailsViewModel
                        )
                    }
                }
            }
        }
    }

    /**
     * Same flow as addToGoogleCalendar, but for a chosen account name and with its own report
     * functions.
     */
    fun setGoogleAccountName(fragment: Fragment, accountName: String) {
        GlobalScope.launch {
            try {
                googleCalendarManager.initialize(accountName)
            } catch (userRecoverableException: UserRecoverableAuthIOException) {
                if (fragment.activity != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        reportSetAccountAuthError(
                            fragment,
                            userRecoverableException
                        )
                    }
                }
            } catch (e: Exception) {
                if (fragment.activity != null) {
                    GlobalScope.launch(Dispatchers.Main) {
                        reportSetAccountError(
                            fragment,
                            this@ActivityDetailsViewModel
                        )
                    }
                }
            }
        }
    }

    /**
     * A count of 1 gives "1 time per day" and 3 gives "3 times per day". frequencyRepetitionLabel
     * holds the same text without the number, and a null count changes nothing.
     */
    private fun bindFrequencyLabels() {
        frequencyRepetitionCount.value?.let { frequencyCount ->
            val times = if (frequencyCount > 1) "times" else "time"
            frequencyRepetitionLabel.value = "$times per day"
            frequencyLabelLiveData.value =
                "$frequencyCount $times per day".setTextAppearance(fontSFProTextSemiBold, digit = false)
                    .setTextAppearance(
                        fontSFProTextSemiBold,
                        digit = true
                    )
        }
    }

    fun setBitmap(bitmap: Bitmap?) {
        imageBitmap = bitmap
    }

    /**
     * Clears the time, times, interval and duration before storing the switch, so toggling all day
     * always starts from an empty time setup. Clearing a time that was set can re-run initialize
     * through the label observer.
     */
    fun setAllDaySwitch(isChecking: Boolean) {
        timeLiveData.value = null
        timesLiveData.value = mutableListOf()
        repeatIntervalLiveData.value = 0
        durationLiveData.value = 0
        allDayLiveData.value = isChecking
    }

    /**
     * Choosing a unit object replaces any free-text unit, so unitName then reads the object's
     * name. A null unit sets unitId to 0 and the unit text to empty.
     */
    fun setTargetUnit(unit: com.dorsafen.goalswizard.wizard.database.models.Unit?) {
        taskLiveData.value?.unitObject = unit
        numericalTargetUnit = ""
        unitId = unit?.objectId ?: 0
        setUnit.value = unit?.name ?: ""
    }
}
