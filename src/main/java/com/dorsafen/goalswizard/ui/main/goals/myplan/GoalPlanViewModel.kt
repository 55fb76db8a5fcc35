/*
 * Backs a goal's plan screen. initialize loads one goal synchronously, fills the header LiveData
 * (image, name, target value, date interval and colours), and only then calls initLiveData.
 * initLiveData wires dataSetLiveData to the app-wide model live sources, so every change in any of
 * them re-runs buildData. The context-menu builders relabel menu items to match the state of the
 * task, milestone or goal passed in. The write helpers launch coroutines on GlobalScope with the
 * main dispatcher and await the model's save, delete or batch operations, so they keep running
 * after the ViewModel is cleared.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.app.Application
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.ui.playCompleteAudio
import com.dorsafen.goalswizard.wizard.ObjectController
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.NoteType
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GoalPlanViewModel(private val app: Application): AndroidViewModel(app) {
    /**
     * Colours are resolved once from app resources at construction. initialize picks among them
     * depending on whether the goal has a header image.
     */
    private val colorOrange = ContextCompat.getColor(app, R.color.orange)
    private val colorRed = ContextCompat.getColor(app, R.color.red)
    private val colorWhite = ContextCompat.getColor(app, android.R.color.white)
    private val colorDark = ContextCompat.getColor(app, R.color.textColorDark)
    private val colorBlue = ContextCompat.getColor(app, R.color.blue)
    private val colorText = ContextCompat.getColor(app, R.color.text_color)

    /**
     * Calendar.getInstance captures the creation instant and is never advanced here, so initialize
     * measures "today" from when the ViewModel was built, not from when initialize runs.
     */
    private val calendar = Calendar.getInstance()

    val goalImageFile = MutableLiveData<File?>()
    val goalName = MutableLiveData<String>()
    private val goalNameTextColor = MutableLiveData<Int>()
    private val goalTargetValue = MutableLiveData<String>()
    private val goalTargetValueTextColor = MutableLiveData<Int>()
    private val goalTargetValueVisibility = MutableLiveData<Boolean>()
    val goalInterval = MutableLiveData<Pair<String, Int>>()
    val goalDateInterval = MutableLiveData<Pair<String, Int>>()
    val goalTargetDate = MutableLiveData<String>()
    private val goalTargetDateVisibility = MutableLiveData<Boolean>()

    /**
     * The menu's menuLiveData is one of the sources of dataSetLiveData, so changing a display
     * option rebuilds the list.
     */
    val menuManager = MenuManager(app, R.menu.display_options_goal_plan)
    private val displayOptionsLiveData = menuManager.menuLiveData
    fun getDisplayOptionsLiveData(): MutableLiveData<List<MenuItem>> = displayOptionsLiveData

    /**
     * Set only by initialize. It stays null until then, or when no goal has the given id; the
     * helpers below then treat it as matching nothing.
     */
    var goal: Goal? = null

    /**
     * Nullable caches read by the helper methods below. While a list is null, those helpers return
     * an empty list, zero or null instead of failing.
     */
    internal var goalProgress: List<GoalProgress>? = null
    internal var tasks: List<Task>? = null
    internal var settings: Settings? = null
    internal var tags: List<Tag>? = null
    internal var milestones: List<Goal>? = null
    internal var units: List<Unit>? = null

    /**
     * These start empty, so getNote and getDiary throw until they hold an item with the requested
     * id.
     */
    internal var goalDiary: List<Diary> = arrayListOf()
    internal var goalNotes: List<Note> = arrayListOf()

    /**
     * Each element pairs an Int with an item. The list is produced by buildData whenever any
     * attached source changes.
     */
    val dataSetLiveData = MediatorLiveData<List<Pair<Int, Any>>>()

    val goalsLiveData = MutableLiveData<Goal>()
    /**
     * These are the model classes' shared live objects, not filtered to this goal. A change to any
     * goal, task or tag anywhere triggers a rebuild.
     */
    internal val goalLiveData = Goal.live
    internal val taskLiveData = Task.live
    internal val tagLiveData = Tag.live
    internal val goalProgressLiveData = GoalProgress.live
    internal val unitLiveData = Unit.live
    internal val subTasks: LiveData<List<SubTasks>> = SubTasks.live
    /**
     * Limited to sortingInfo rows whose name column equals "MyPlan".
     */
    internal val sortingInfoMyPlan: LiveData<List<SortingInfo>> =
        SortingInfo.findLive(buildQuery("sortingInfo", "(name = ?)", arrayOf("MyPlan")))
    internal val journals = Diary.live
    internal val notes = Note.live
    internal val noteTypeLiveData = NoteType.live
    internal var fileLiveData = File.live

    internal val showAddContainer = MutableLiveData<Boolean>()
    internal val showAddMilestone = MutableLiveData<Boolean>()
    internal val showAddActivities = MutableLiveData<Boolean>()

    /**
     * Blocks the calling thread until every lookup finishes. Because it assigns LiveData values
     * directly, it must run on the main thread. If no goal has the id, it returns at once, leaving
     * the header LiveData unset and no sources attached.
     */
    fun initialize(goalObjectID: Long) = runBlocking {
        goal = Goal.findById(goalObjectID).await() ?: return@runBlocking
        goal?.let {
            // The goal type is fetched separately by typeId and attached to the goal object,
            // because findById does not fill it.
            it.goalType = goal?.let { goal ->
                GoalType.findById(goal.typeId).await()
            }
        }
        // Share objects are matched by model type "goal" and this goal's id, then attached to the
        // goal as a mutable list.
        val queryShareObject = buildQuery(
            "shareObject",
            "modelType = ? AND modelObjectId = ?",
            arrayOf("goal", goalObjectID))
        goal?.shareObjects =
            ShareObject.find(queryShareObject).await().toMutableList()

        if (goal == null) return@runBlocking
        goal?.let {
            // When several files are linked to the goal, the last one returned becomes the header
            // image. With no files, goalImageFile is set to null so the screen drops any earlier
            // image.
            val queryFile = buildQuery(
                "file",
                "modelType = ? AND modelId = ?",
                arrayOf("goal", it.objectId))
            val listFiles = File.find(queryFile).await()
            if (listFiles.isNotEmpty()) {
                it.imageFile = listFiles.last()
                it.image = listFiles.last().toBitmap()
                goalImageFile.value = listFiles.last()
            } else {
                goalImageFile.value = null
            }
        }

        // White text is used over an image. On a plain background the name is dark and the target
        // value is blue.
        if (goal?.imageFile != null) {
            goalNameTextColor.value = colorWhite
            goalTargetValueTextColor.value = colorWhite
        } else {
            goalNameTextColor.value = colorDark
            goalTargetValueTextColor.value = colorBlue
        }

        goal?.let {
            // Units are loaded only when the goal has a unit; initUnit then resolves
            // goal.unitObject from that list.
            if (it.unitIsNotEmpty()) {
                val units = Unit.get().await()
                goal?.initUnit(units)
            }
        }

        goalName.value = goal?.name ?: ""

        if (goal == null) return@runBlocking
        goal?.let {
            // A target above zero is shown as the number followed by a space and the unit name, or
            // as the number alone when no unit object was resolved. A target of zero or below
            // hides the field.
            if (it.quantitativeTarget > 0) {
                goalTargetValue.value =
                    "${goal?.quantitativeTarget}${goal?.unitObject?.let { " ${goal?.unitObject?.name}" } ?: ""}"
                goalTargetValueVisibility.value = true
            } else {
                goalTargetValueVisibility.value = false
            }
        }

        // Today is round-tripped through a date-only string so the time of day is dropped. The
        // difference is then counted from midnight.
        val currentDate = toDate(toStringFormat(
            calendar.time, "MM/dd/yyyy"))
        val goalDate = goal?.achieveDate
        if (goalDate != null && currentDate != null) {
            val diff = goalDate.time - currentDate.time
            // TimeUnit.convert truncates toward zero. A goal date 12 hours in the past gives 0
            // days and reads "today", not "overdue".
            val days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS)
            // Worked values: 14 days gives "in 2 weeks"; 10 gives "in 1 week" because 10/7 is 1; 7
            // gives "in 1 week"; 3 gives "in 3 days"; 0 gives "today"; any negative count gives
            // "overdue".
            val intervalString = when {
                days >= 7 -> {
                    val number = days/7
                    "in $number ${if (number > 1) "weeks" else "week"}"
                }
                days > 0 -> {
                    val number = days
                    "in $number ${if (number > 1) "days" else "day"}"
                }
                days == 0L -> "today"
                else -> "overdue"
            }
            // Past dates are red, and today up to 30 days ahead is orange. Beyond that the header
            // text follows the image rule (white or blue), while the date-interval colour falls
            // back to the normal text colour. For example, 45 days with no image gives blue and
            // the text colour.
            val colorInterval = when {
                days < 0 -> colorRed
                days <= 30 -> colorOrange
                else -> if (goal?.imageFile != null) {
                    colorWhite
                } else {
                    colorBlue
                }
            }
            val colorDateInterval = when {
                days < 0 -> colorRed
                days <= 30 -> colorOrange
                else -> colorText
            }
            goalInterval.value = Pair(intervalString, colorInterval)
            goalDateInterval.value = Pair(intervalString, colorDateInterval)
            goalTargetDate.value = toStringFormat(goalDate, "MMM d, yyyy")
            goalTargetDateVisibility.value = true
        } else {
            goalTargetDateVisibility.value = false
        }

        // Sources are attached last, so dataSetLiveData never rebuilds before the goal and header
        // fields are loaded.
        initLiveData()
    }

    /**
     * Each source is removed before being re-added because every call creates a new lambda.
     * MediatorLiveData.addSource throws when the same source is added again with a different
     * observer, so a second initialize would fail without the removal. Once an observer is active,
     * each source already holding a value fires, so buildData can run once per source.
     */
    private fun initLiveData() {
        dataSetLiveData.removeSource(displayOptionsLiveData)
        dataSetLiveData.addSource(displayOptionsLiveData) { buildData() }
        dataSetLiveData.removeSource(goalLiveData)
        dataSetLiveData.addSource(goalLiveData) { buildData() }
        dataSetLiveData.removeSource(taskLiveData)
        dataSetLiveData.addSource(taskLiveData) { buildData() }
        dataSetLiveData.removeSource(tagLiveData)
        dataSetLiveData.addSource(tagLiveData) { buildData() }
        dataSetLiveData.removeSource(goalProgressLiveData)
        dataSetLiveData.addSource(goalProgressLiveData) { buildData() }
        dataSetLiveData.removeSource(unitLiveData)
        dataSetLiveData.addSource(unitLiveData) { buildData() }
        dataSetLiveData.removeSource(subTasks)
        dataSetLiveData.addSource(subTasks) { buildData() }
        dataSetLiveData.removeSource(sortingInfoMyPlan)
        dataSetLiveData.addSource(sortingInfoMyPlan) { buildData() }
        dataSetLiveData.removeSource(journals)
        dataSetLiveData.addSource(journals) { buildData() }
        dataSetLiveData.removeSource(notes)
        dataSetLiveData.addSource(notes) { buildData() }
        dataSetLiveData.removeSource(fileLiveData)
        dataSetLiveData.addSource(fileLiveData) { buildData() }
        dataSetLiveData.removeSource(noteTypeLiveData)
        dataSetLiveData.addSource(noteTypeLiveData) { buildData() }
    }

    /**
     * Fills the shared dialog for a task or a milestone goal. Any other DataModel only has
     * objectInstance set and keeps the dialog's previous menu and header.
     */
    fun prepareContextMenu(
        dataModel: DataModel,
        contextMenuDialogFragment: ContextMenuDialogFragment,
        deleteItemColor: Int
    ) {
        contextMenuDialogFragment.objectInstance = dataModel

        when (dataModel) {
            is Task -> {
                contextMenuDialogFragment.headerIconId = R.drawable.ic_activity_dialog
                contextMenuDialogFragment.inflateMenu(R.menu.activity_menu_context, app)

                // isDailyRoutine is checked before isRecurring, so a task with both flags is
                // labelled as a ritual. The same precedence decides the duplicate and delete
                // labels below.
                contextMenuDialogFragment.setItemText(
                    R.id.edit_activity,
                    if (dataModel.isDailyRoutine) {
                        app.getString(R.string.edit_ritual)
                    } else if (dataModel.isRecurring) {
                        app.getString(R.string.edit_routine)
                    } else {
                        app.getString(R.string.edit_activity)
                    }
                )

                // The tracking-history item is hidden when there is no numeric target, whether it
                // is null or exactly 0.0.
                if (dataModel.numericalTarget == null ||
                    dataModel.numericalTarget == 0.0) {
                    contextMenuDialogFragment.hideMenuItemById(
                        R.id.view_tracking_history
                    )
                }

                when {
                    // Recurring tasks get ritual or routine wording and one-off tasks get activity
                    // wording. In both cases isOnHold chooses between the reactivate label and
                    // icon and the pause label and icon.
                    dataModel.isRecurring -> {
                        when {
                            dataModel.isOnHold -> {
                                contextMenuDialogFragment.setItemText(
                                    R.id.hold_activity,
                                    if (dataModel.isDailyRoutine) {
                                        app.getString(R.string.reactivate_ritual)
                                    } else {
                                        app.getString(R.string.reactivate_routine)
                                    }
                                )
                                contextMenuDialogFragment.setItemIcon(
                                    R.id.hold_activity,
                                    R.drawable.ic_am_reactivate
                                )
                            }
                            else -> {
                                contextMenuDialogFragment.setItemText(
                                    R.id.hold_activity,
                                    if (dataModel.isDailyRoutine) {
                                        app.getString(R.string.pause_ritual)
                                    } else {
                                        app.getString(R.string.pause_routine)
                                    }
                                )
                                contextMenuDialogFragment.setItemIcon(
                                    R.id.hold_activity,
                                    R.drawable.ic_am_pause
                                )
                            }
                        }
                    }
                    else -> {
                        when {
                            dataModel.isOnHold -> {
                                contextMenuDialogFragment.setItemText(
                                    R.id.hold_activity, app.getString(R.string.reactivate_activity)
                                )
                                contextMenuDialogFragment.setItemIcon(
                                    R.id.hold_activity,
                                    R.drawable.ic_am_reactivate
                                )
                            }
                            else -> {
                                contextMenuDialogFragment.setItemText(
                                    R.id.hold_activity, app.getString(R.string.hold_activity)
                                )
                                contextMenuDialogFragment.setItemIcon(
                                    R.id.hold_activity, R.drawable.ic_am_pause
                                )
                            }
                        }
                    }
                }

                contextMenuDialogFragment.setItemText(
                    R.id.duplicate_activity,
                    if (dataModel.isDailyRoutine) {
                        app.getString(R.string.duplicate_ritual)
                    } else if (dataModel.isRecurring) {
                        app.getString(R.string.duplicate_routine)
                    } else {
                        app.getString(R.string.duplicate_activity)
                    }
                )

                contextMenuDialogFragment.setItemText(
                    R.id.delete_activity,
                    if (dataModel.isDailyRoutine) {
                        app.getString(R.string.delete_ritual)
                    } else if (dataModel.isRecurring) {
                        app.getString(R.string.delete_routine)
                    } else {
                        app.getString(R.string.delete_activity)
                    }
                )
                contextMenuDialogFragment.setItemTextColor(
                    R.id.delete_activity, deleteItemColor
                )

                // The header title is only replaced when the task has a name. Otherwise the
                // fragment keeps whatever title it already had.
                dataModel.name?.let {
                    contextMenuDialogFragment.headerTitle = it
                }
            }
            is Goal -> {
                // A goal reaching this overload is treated as a milestone. The complete item
                // toggles between complete and uncomplete, compared against the exact status
                // string "Completed".
                contextMenuDialogFragment.headerIconId = R.drawable.ic_flag_outline
                contextMenuDialogFragment.inflateMenu(R.menu.task_menu_context, app)

                if (dataModel.status != "Completed") {
                    contextMenuDialogFragment.setItemText(
                        R.id.complete_milestone,
                        app.getString(R.string.complete_milestone)
                    )
                    contextMenuDialogFragment.setItemIcon(
                        R.id.complete_milestone, R.drawable.ic_am_complete)
                } else {
                    contextMenuDialogFragment.setItemText(
                        R.id.complete_milestone,
                        app.getString(R.string.uncomplete_milestone)
                    )
                    contextMenuDialogFragment.setItemIcon(
                        R.id.complete_milestone, R.drawable.ic_am_uncomplete)
                }

                contextMenuDialogFragment.setItemTextColor(
                    R.id.delete_milestone, deleteItemColor
                )

                contextMenuDialogFragment.headerTitle = dataModel.name
            }
        }
    }

    /**
     * Overload for the plan's own goal. Its menu and icon differ from the milestone branch above,
     * and a collaborator does not see the share item.
     */
    fun prepareContextMenu(
        goal: Goal,
        contextMenuDialogFragment: ContextMenuDialogFragment
    ) {
        contextMenuDialogFragment.objectInstance = goal
        contextMenuDialogFragment.headerIconId = R.drawable.ic_goal_flag
        contextMenuDialogFragment.inflateMenu(R.menu.goal_menu_context, app)

        if (goal.isCollaborator) {
            contextMenuDialogFragment.hideMenuItemById(R.id.share_goal)
        }

        if (goal.status != "Completed") {
            contextMenuDialogFragment.setItemText(
                R.id.complete_goal, app.getString(R.string.complete_goal)
            )
            contextMenuDialogFragment.setItemIcon(
                R.id.complete_goal, R.drawable.ic_am_complete
            )
        } else {
            contextMenuDialogFragment.setItemText(
                R.id.complete_goal, app.getString(R.string.uncomplete_goal)
            )
            contextMenuDialogFragment.setItemIcon(
                R.id.complete_goal, R.drawable.ic_am_uncomplete
            )
        }

        // Only the status "On Hold" offers reactivation. An empty status and every other status,
        // including "Completed", offer pause, and the icon below follows the same rule.
        contextMenuDialogFragment.setItemText(
            R.id.pause_goal, when (goal.status) {
                "" -> app.getString(R.string.pause_goal)
                "On Hold" -> app.getString(R.string.reactivate_goal)
                else -> app.getString(R.string.pause_goal)
            }
        )
        if (goal.status == "On Hold") {
            contextMenuDialogFragment.setItemIcon(
                R.id.pause_goal, R.drawable.ic_am_reactivate
            )
        } else {
            contextMenuDialogFragment.setItemIcon(
                R.id.pause_goal, R.drawable.ic_am_pause
            )
        }

        contextMenuDialogFragment.headerTitle = goal.name
    }

    /**
     * runBlocking makes every rebuild synchronous on the caller's thread. This includes the
     * MediatorLiveData callbacks, refreshData and the end of deleteGPTGeneratedPlan.
     */
    private fun buildData() = runBlocking {
        buildDataCoroutine()
    }

    /**
     * Returns 0 while milestones has not been loaded.
     */
    fun getMilestonesCount(): Int {
        return milestones?.size ?: 0
    }

    /**
     * Only tasks are toggled; any other value is ignored. The save is started without waiting for
     * its result.
     */
    fun holdSwitch(any: Any) {
        when(any) {
            is Task -> {
                any.setupIsOnHold(!any.isOnHold)
                any.save()
            }
            else -> {}
        }
    }

    /**
     * Runs in GlobalScope on the main dispatcher, so the work continues even after the ViewModel
     * is cleared.
     */
    fun setMilestoneOrderIndexData(milestoneList: List<Pair<Int, Any>>) =
        GlobalScope.launch(Dispatchers.Main) {
        setMilestoneOrderIndexDataCoroutine(milestoneList)
    }

    /**
     * A task belongs to a milestone when its goalId equals the milestone's objectId.
     */
    fun milestoneTasks(milestone: Goal): List<Task> {
        return tasks?.filter { it.goalId == milestone.objectId } ?: emptyList()
    }

    fun uncompletedMilestones(): List<Goal> {
        return milestones?.filter { it.status != "Completed" } ?: emptyList()
    }

    /**
     * Returns tasks attached directly to this goal whose status is not "Completed". The result is
     * empty when either the goal or the task list is missing.
     */
    fun uncompletedTasks(): List<Task> {
        return tasks?.filter { goal?.let { goalController ->
                (it.goalId == goalController.objectId &&
                it.status != "Completed")
            } ?: false } ?: emptyList()
    }

    /**
     * One-off (isOnTime) tasks are marked completed and queued only if not already completed.
     * Recurring tasks have their end date capped at today without time: a null end date or one
     * after today becomes today, while an earlier end date is kept, but the task is still queued.
     * Tasks that are neither are left alone. Everything is written in one batch.
     */
    fun completeRelatedTasks(milestone: Goal) = GlobalScope.launch(Dispatchers.Main) {
        val list = arrayListOf<Pair<ObjectController.OperationType, Task>>() // to update
        milestoneTasks(milestone).forEach {
            if (it.isOnTime) {
                if (!it.isCompleted) {
                    it.isCompleted = true
                    list.add(
                        Pair(
                            ObjectController.OperationType.Update,
                            it
                        )
                    )
                }
            } else if (it.isRecurring) {
                if (it.safeEndDate == null ||
                    it.safeEndDate!!.after(removeTime(Date()))) {
                    it.safeEndDate = removeTime(Date())
                }
                list.add(
                    Pair(
                        ObjectController.OperationType.Update,
                        it
                    )
                )
            }
        }
        Task.manyOperations(list).await()
    }

    /**
     * Collects the tasks of every milestone plus the tasks attached directly to the goal. The
     * uncompleted milestones are marked "Completed" and written in one batch before the task batch
     * starts.
     */
    fun completeRelatedObjects() = GlobalScope.launch(Dispatchers.Main) {
        val relatedTasks = arrayListOf<Task>()
        milestones?.forEach { milestone ->
            tasks?.filter { task -> task.goalId == milestone.objectId }?.let { tasks ->
                relatedTasks.addAll(tasks)
            }
        }

        // The property is copied into a local val so it can be smart-cast to non-null inside the
        // filter lambda.
        val goal = goal
        tasks?.filter { goal != null && it.goalId == goal.objectId }?.let { tasks ->
            relatedTasks.addAll(tasks)
        }

        val milestoneOperations = arrayListOf<Pair<ObjectController.OperationType, Goal>>()
        milestones?.forEach {
            if (it.status != "Completed") {
                it.status = "Completed"
                milestoneOperations.add(
                    Pair(ObjectController.OperationType.Update, it)
                )
            }
        }
        Goal.manyOperations(milestoneOperations).await()

        val taskOperations = arrayListOf<Pair<ObjectController.OperationType, Task>>() // to update
        // The same rule as completeRelatedTasks applies: one-off tasks are completed, and
        // recurring tasks have their end date capped at today. A task reachable through both a
        // milestone and the goal appears twice in the batch.
        relatedTasks.forEach {
            if (it.isOnTime) {
                if (!it.isCompleted) {
                    it.isCompleted = true
                    taskOperations.add(
                        Pair(
                            ObjectController.OperationType.Update,
                            it
                        )
                    )
                }
            } else if (it.isRecurring) {
                if (it.safeEndDate == null ||
                    it.safeEndDate!!.after(removeTime(Date()))) {
                    it.safeEndDate = removeTime(Date())
                }
                taskOperations.add(
                    Pair(
                        ObjectController.OperationType.Update,
                        it
                    )
                )
            }
        }
        Task.manyOperations(taskOperations).await()
    }

    /**
     * first throws NoSuchElementException when no loaded note has the id, so deleteNote throws
     * too. getDiary and deleteDiary behave the same way.
     */
    fun getNote(selectedId: Long): Note {
        return goalNotes.first { it.objectId == selectedId }
    }

    fun getDiary(selectedId: Long): Diary {
        return goalDiary.first { it.objectId == selectedId }
    }

    fun deleteNote(selectedId: Long) {
        getNote(selectedId).delete()
    }

    fun deleteDiary(selectedId: Long) {
        getDiary(selectedId).delete()
    }

    /**
     * The sound plays only when settings are loaded and completionSound is true; with null
     * settings it stays silent.
     */
    fun playAudioComplete(context: Context) {
        if (settings?.completionSound ?: false) {
            playCompleteAudio(context)
        }
    }

    /**
     * Destructuring takes component 1 as the goal id and component 3 as the due-date string. The
     * due date is parsed and its time removed before Date.equals, so the date argument must also
     * be at midnight to match. Returns the first match, or null.
     */
    fun getGoalProgress(
        goal: Goal,
        date: Date
    ): GoalProgress? {
        return goalProgress?.firstOrNull { (itGoalId, _, itDueDate) ->
            if (itGoalId != goal.objectId) return@firstOrNull false
            val dueDate = itDueDate?.let { toDate(it) }?.let { removeTime(it) }
            dueDate == date
        }
    }

    fun saveGoalProgress(
        goalProgress: GoalProgress
    ) = GlobalScope.launch(Dispatchers.Main) {
        saveGoalProgressCoroutine(goalProgress)
    }

    /**
     * Values that are not DataModel are ignored silently. saveItem returns its Job so a caller can
     * wait for the write to finish.
     */
    fun deleteItem(any: Any) = GlobalScope.launch(Dispatchers.Main) {
        deleteItemCoroutine(any)
    }

    fun saveItem(any: Any): Job = GlobalScope.launch(Dispatchers.Main) {
        saveItemCoroutine(any)
    }

    private suspend fun saveGoalProgressCoroutine(goalProgress: GoalProgress) {
        goalProgress.save().await()
    }

    private suspend fun deleteItemCoroutine(any: Any) {
        (any as? DataModel)?.delete()?.await()
    }

    private suspend fun saveItemCoroutine(any: Any) {
        (any as? DataModel)?.save()?.await()
    }

    /**
     * Toggles between "On Hold" and the empty status and clears completedDate. For example, a goal
     * with status "Completed" becomes "On Hold" with no completion date.
     */
    fun holdSwitch(goal: Goal) {
        goal.status = if (goal.status == "On Hold") "" else "On Hold"
        goal.completedDate = null
        saveItem(goal)
    }

    fun refreshData() {
        buildData()
    }

    /**
     * Blocks the caller until the milestones have been saved.
     */
    fun saveSmartGoalRelatedObjects(milestones: List<Goal>) {
        runBlocking {
            saveSmartGoalRelatedObjectsCoroutine(milestones)
        }
    }

    /**
     * Deletes each milestone's related activities one at a time, then the milestones themselves,
     * and then rebuilds the list synchronously. Each delete is awaited before the next one starts.
     */
    fun deleteGPTGeneratedPlan() = GlobalScope.launch(Dispatchers.Main) {
        val tasks = arrayListOf<Task>()
        milestones?.forEach {
            tasks.addAll(it.relatedActivities ?: emptyList())
        }
        tasks.forEach {
            it.delete().await()
        }

        milestones?.forEach {
            it.delete().await()
        }

        buildData()
    }
}
