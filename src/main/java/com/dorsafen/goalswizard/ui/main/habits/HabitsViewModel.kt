/*
 * Builds the list of scheduled habits shown on the habits screen and holds that screen's
 * display-option, sorting and context-menu actions. The task, tag, file, subtask, unit,
 * share-object and search-keyword sources feed taskDataSetLiveData, which attaches relations and
 * applies the keyword. That list, the two option menus and the saved custom order then feed
 * dataSetLiveData through buildHabitDataSet. Each rebuild assigns order indices, filters by
 * on-hold status, sets the card flags and sorts, in that order. Custom order is kept as a
 * comma-separated id list in one SortingInfo row, written by setActivityOrderIndexData and read on
 * later rebuilds.
 */
package com.dorsafen.goalswizard.ui.main.habits

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class HabitsViewModel(private val app: Application) : AndroidViewModel(app) {

    val menuManagerHabits = MenuManager(app, R.menu.display_options_habits)

    private var taskLiveLiveData = Task.live

    private val tagLiveData = Tag.live

    private val filesLiveData = File.live

    private val subTasksLiveData = SubTasks.live

    /**
     * Live rows of sortingInfo whose type is "activity" and name is "Habits", the same pair
     * setActivityOrderIndexData uses when it has to create a row. Only the first row is read.
     */
    private val sortingInfoHabitsLive =
        SortingInfo.findLive(
            buildQuery(
                "sortingInfo",
                "(type = ? AND name = ?)",
                arrayOf("activity", "Habits")
            )
        )

    private val shareObjectLiveData = ShareObject.live

    private var unitLiveLiveData = Unit.live

    val habitDisplayOptionsLiveData = menuManagerHabits.menuLiveData

    val menuCardOptionsManager = MenuManager(app, R.menu.popup_activity_card_options_habits)

    val cardOptionsLiveData = menuCardOptionsManager.menuLiveData

    var habitsDataSourceSize = 0

    var tabPosition = 0

    val searchKeyWordLiveData = MutableLiveData<String>()

    /**
     * Holds the habits with relations attached, or the keyword-matched tasks after a search
     * change. Values reach it through postValue, so dataSetLiveData sees them on a later
     * main-thread pass.
     */
    private val taskDataSetLiveData = MediatorLiveData<List<Task>>()

    /**
     * Holds the final habit list for the view. It is set once after status filtering and set again
     * after sorting, so observers receive both lists in turn.
     */
    val dataSetLiveData = MediatorLiveData<List<Task>>()

    val addHabit = MutableLiveData<Int>()

    val showHabitsDisplayOptionsDialogFragment = MutableLiveData<Boolean>()

    init {
        // The task sources must be registered first, because initToDoDataSet adds
        // taskDataSetLiveData as a source of dataSetLiveData.
        initTaskDataSet()
        initToDoDataSet()
    }

    private fun initTaskDataSet() {
        taskDataSetLiveData.addSource(taskLiveLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        taskDataSetLiveData.addSource(tagLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        taskDataSetLiveData.addSource(filesLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        taskDataSetLiveData.addSource(subTasksLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        // A keyword change takes the search path, which attaches no relations and keeps tasks of
        // every type.
        taskDataSetLiveData.addSource(searchKeyWordLiveData) {
            buildSearchTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        taskDataSetLiveData.addSource(unitLiveLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
        taskDataSetLiveData.addSource(shareObjectLiveData) {
            buildTasksWithRelations()?.let { taskDataSetLiveData.postValue(it) }
        }
    }

    private fun initToDoDataSet() {
        // Each source re-runs the whole build. Nothing is emitted until all four sources and
        // taskDataSetLiveData hold values.
        dataSetLiveData.addSource(taskDataSetLiveData) {
            buildHabitDataSet()
        }
        dataSetLiveData.addSource(habitDisplayOptionsLiveData) {
            buildHabitDataSet()
        }
        dataSetLiveData.addSource(cardOptionsLiveData) {
            buildHabitDataSet()
        }
        dataSetLiveData.addSource(sortingInfoHabitsLive) {
            buildHabitDataSet()
        }
    }

    private fun buildHabitDataSet() {
        // The habit and scheduled check is repeated here because the search path posts every
        // matching task, not only habits.
        val habits = taskDataSetLiveData.value?.filter {
            it.activityType == ActivityType.Habit && it.isScheduled
        } ?: return

        val displayOptions = habitDisplayOptionsLiveData.value ?: return
        val cardDisplayOptions = cardOptionsLiveData.value ?: return
        val sortingInfoHabits = sortingInfoHabitsLive.value ?: return

        habits.forEach {
            // The index is the task's position in the stored id list. With ids "7,3,9", the task
            // with objectId 3 gets 1, and objectId 5 gets -1 from indexOf. The fallback -1 applies
            // only when no SortingInfo row or ids exist, so unlisted tasks sort first under custom
            // order.
            it.orderIndex = sortingInfoHabits.firstOrNull()?.ids?.split(",")?.indexOf(it.objectId.toString())?.toLong() ?: -1
        }


        val dataSet = mutableListOf<Task>()
        // The filter publishes dataSet itself. The sort that follows reads it back from
        // dataSetLiveData.value.
        filterHabitsByStatus(displayOptions, habits, dataSet)
        setHabitsDisplayActivities(cardDisplayOptions, habits)
        sortHabitsBy(displayOptions)
    }

    /**
     * Returns null until every relation source has emitted at least once, so nothing is posted
     * before then. Each task is given the full tag, file, subtask and share lists. Only scheduled
     * habits whose name holds the search keyword, if any, are returned.
     */
    private fun buildTasksWithRelations(): List<Task>? {
        // Every task receives the same full tag, file, subtask and share lists, not lists matched
        // to that task. initUnit is handed the whole unit list.
        val tasks = Task.filterNotShowTemplate(
            taskLiveLiveData.value ?: return null
        )

        val tags = tagLiveData.value ?: return null
        val files = filesLiveData.value ?: return null
        val subTasks = subTasksLiveData.value ?: return null
        val units = unitLiveLiveData.value ?: return null
        val shareObjects = shareObjectLiveData.value ?: return null

        for (task in tasks) {
            task.apply {
                taskTags = tags
                this.subTasks = subTasks
                taskFiles = files
                taskShareObjects = shareObjects
                initUnit(units)
            }
        }

        val searchKeyword = searchKeyWordLiveData.value
        return tasks.filter {
            it.activityType == ActivityType.Habit && it.isScheduled &&
                (searchKeyword.isNullOrEmpty() || it.name?.contains(searchKeyword, ignoreCase = true) == true)
        }
    }

    private fun buildSearchTasksWithRelations(): List<Task>? {
        val tasks =
        Task.filterNotShowTemplate(
        taskLiveLiveData.value ?: return null
        )

        /**
         * Keyword search
         */
        val searchKeyword = searchKeyWordLiveData.value
        // A null or empty keyword keeps every task. Otherwise a task with a null name is dropped,
        // and the match ignores case.
        return tasks.filter { task ->
            if (searchKeyword == null || searchKeyword.isEmpty()) true
            else task.name?.contains(searchKeyword, ignoreCase = true) ?: false
        }
    }

    /**
     * Fills dataSet from the selected status items. With "active" and "hold" both selected, active
     * habits come first, then on-hold ones. With neither selected, an empty list is published. If
     * the status group is absent, dataSetLiveData is left unchanged.
     */
    private fun filterHabitsByStatus(
        displayOptions: List<MenuItem>,
        habitsTasks: List<Task>,
        dataSet: MutableList<Task>
    ) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_habits_group_display
        }?.let { filter ->
            filter.items
                .filter { it.isSelected }
                .forEach {
                    when (it.id.toInt()) {
                        R.id.display_options_activities_habits_group_display_item_active ->
                            dataSet.addAll(habitsTasks.filter { it.isOnHold.not() })

                        R.id.display_options_activities_habits_group_display_item_hold ->
                            dataSet.addAll(habitsTasks.filter { it.isOnHold })
                    }
                }
            // A direct set rather than postValue, so this has to run on the main thread, as
            // MediatorLiveData source callbacks do.
            dataSetLiveData.value = dataSet
        }
    }

    /**
     * Registers the card-menu click handler again on every rebuild. The handler reads the
     * cardDisplayOptions captured by the latest registration.
     */
    private fun setHabitsDisplayActivities(cardDisplayOptions: List<MenuItem>, habitTasks: List<Task>) {
        menuCardOptionsManager.setItemDidClick { item ->
            val includeActivityOptions = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.habits_display_options_include_activity_options
            }
            val displayActivities = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.habits_display_options_display_activities
            }
            when (item.id.toInt()) {
                // Compact view passes each selected include option to itemClick. Detailed view
                // passes each unselected one.
                R.id.habits_display_options_group_display_activities_item_compact_view -> {
                    includeActivityOptions?.items?.forEach {
                        if (it.isSelected) menuCardOptionsManager.itemClick(it)
                    }
                }
                R.id.habits_display_options_group_display_activities_item_detailed_view -> {
                    includeActivityOptions?.items?.forEach {
                        if (it.isSelected.not()) menuCardOptionsManager.itemClick(it)
                    }
                }
                else -> {
                    // Any other click recomputes the view mode. One or more unselected include
                    // options marks compact; all selected marks detailed.
                    if (includeActivityOptions?.items?.any { it.isSelected.not() } == true) {
                        displayActivities?.items?.firstOrNull {
                            it.id.toInt() == R.id.habits_display_options_group_display_activities_item_compact_view
                        }
                            ?.isSelected = true
                        displayActivities?.items?.firstOrNull {
                            it.id.toInt() == R.id.habits_display_options_group_display_activities_item_detailed_view
                        }
                            ?.isSelected = false
                    } else {
                        displayActivities?.items?.firstOrNull {
                            it.id.toInt() == R.id.habits_display_options_group_display_activities_item_compact_view
                        }
                            ?.isSelected = false
                        displayActivities?.items?.firstOrNull {
                            it.id.toInt() == R.id.habits_display_options_group_display_activities_item_detailed_view
                        }
                            ?.isSelected = true
                    }
                }
            }
        }

        // Defaults to true, so a flag whose menu item is missing stays shown. One map instance is
        // shared by every habit in this build.
        val cardViewParams = mutableMapOf(
            Pair("note", true),
            Pair("subs", true),
            Pair("tags", true),
            Pair("progress", true),
            Pair("repetition", true)
        )

        cardDisplayOptions.firstOrNull {
            it.id.toInt() == R.id.habits_display_options_include_activity_options
        }?.items?.forEach {
            when (it.id.toInt()) {
                R.id.habits_display_options_include_activity_option_note ->
                    cardViewParams["note"] = it.isSelected
                R.id.habits_display_options_include_activity_option_subtask ->
                    cardViewParams["subs"] = it.isSelected
                R.id.habits_display_options_include_activity_option_tags ->
                    cardViewParams["tags"] = it.isSelected
                R.id.habits_display_options_include_activity_option_progress ->
                    cardViewParams["progress"] = it.isSelected
                R.id.habits_display_options_include_activity_option_repetition ->
                    cardViewParams["repetition"] = it.isSelected
            }
        }

        habitTasks.forEach {
            it.cardViewParams = cardViewParams
        }
    }

    /**
     * Uses only the first selected item in the sort group. sortedBy is stable, so habits with
     * equal keys keep their status-filter order.
     */
    private fun sortHabitsBy(displayOptions: List<MenuItem>) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_habits_group_sort
        }?.let {
            it.items.firstOrNull { item ->
                item.isSelected
            }?.let { selectedItem ->
                when (selectedItem.id.toInt()) {
                    R.id.display_options_activities_habits_group_sort_item_time -> {
                        dataSetLiveData.value = dataSetLiveData.value?.sortedBy { task ->
                            task.startTime
                        }
                    }
                    R.id.display_options_activities_habits_group_sort_item_day -> {
                        dataSetLiveData.value = dataSetLiveData.value?.sortedBy { task ->
                            task.startDate
                        }
                    }
                    R.id.display_options_activities_habits_group_sort_item_category -> {
                        dataSetLiveData.value = dataSetLiveData.value?.sortedBy { task ->
                            task.categoryId
                        }
                    }
                    R.id.display_options_activities_habits_group_sort_item_custom -> {
                        // orderIndex values come from the stored custom id order set in
                        // buildHabitDataSet.
                        dataSetLiveData.value = dataSetLiveData.value?.sortedBy { task ->
                            task.orderIndex
                        }
                    }
                }
            }
        }
    }

    /**
     * Context menu
     */
    val shareTask = MutableLiveData<Task?>()

    val tracingHistoryPageSelectedTask = MutableLiveData<Task?>()

    val editTask = MutableLiveData<Task?>()

    val subTask = MutableLiveData<Task?>()

    val subRoutine = MutableLiveData<Task?>()

    val addDiary = MutableLiveData<Task?>()

    val statusFragment = MutableLiveData<Boolean>()

    /**
     * The pause item's label switches between activate and pause by isOnHold, and its icon is
     * replaced only for on-hold habits. Tracking history is hidden when showTarget is false.
     */
    fun prepareContextMenu(task: Task, contextMenuDialogFragment: ContextMenuDialogFragment, deleteItemColor: Int) {
        // A habit with no name gets an empty header.
        contextMenuDialogFragment.headerTitle = task.name ?: ""
        contextMenuDialogFragment.objectInstance = task
        contextMenuDialogFragment.inflateMenu(R.menu.context_menu_habit, app)
        contextMenuDialogFragment.setItemText(
            R.id.pause, if (task.isOnHold) app.getString(R.string.activate_routine)
            else app.getString(R.string.pause_routine)
        )
        if (task.isOnHold) contextMenuDialogFragment.setItemIcon(
            R.id.pause,
            R.drawable.ic_am_reactivate
        )
        if (showTarget(task).not()) contextMenuDialogFragment.hideMenuItemById(R.id.view_tracking_history)

        contextMenuDialogFragment.setItemTextColor(R.id.delete, deleteItemColor)
    }

    fun duplicateHabit(mTask: Task) {
        // Blocks the calling thread until Task.duplicateHabit returns.
        runBlocking {
            Task.duplicateHabit(mTask)
        }
    }

    /**
     * Runs on the main dispatcher in GlobalScope, so it is not cancelled with this ViewModel. The
     * Job is returned so a caller can wait or cancel.
     */
    fun saveTask(task: Task): Job = GlobalScope.launch(Dispatchers.Main) { task.save() }

    fun deleteTask(task: Task): Job = GlobalScope.launch(Dispatchers.Main) { task.delete() }

    val addRoutine = MutableLiveData<Int>()

    val openMiniGuideFragment = MutableLiveData<Boolean>()

    val addRoutineWithCategory = MutableLiveData<Long>()

    /**
     * Stores a new drag order. The custom sort item is forced selected, and every other sort item
     * is deselected. Returns without saving if the display options have not emitted yet.
     */
    fun setActivityOrderIndexData(tasks: List<Task>) {
        val displayOptions = habitDisplayOptionsLiveData.value ?: return

        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_habits_group_sort
        }?.let {
            it.items.forEach { item ->
                if (item.id.toInt() == R.id.display_options_activities_habits_group_sort_item_custom) {
                    item.isSelected = true
                    // dragItem receives only the custom sort item.
                    menuManagerHabits.dragItem(item)
                } else item.isSelected = false
            }
        }

        // Positions become indices directly. For objectIds 12, 4 and 9, orderIndex is 0, 1 and 2
        // and ids is "12,4,9", which the next rebuild maps back to the same indices.
        tasks.forEachIndexed { index, task ->
            task.orderIndex = index.toLong()
        }
        val ids = tasks.joinToString(
            separator = ",",
            transform = { listItem ->
                listItem.objectId.toString()
            })
        // Reuses the first stored row when present. Otherwise it creates one with the name and
        // type that the sortingInfoHabitsLive query selects.
        val sortingInfo = sortingInfoHabitsLive.value?.firstOrNull() ?: SortingInfo(
            name = "Habits",
            type = "activity"
        )
        sortingInfo.apply {
            this.ids = ids
        }.save()
    }
}
