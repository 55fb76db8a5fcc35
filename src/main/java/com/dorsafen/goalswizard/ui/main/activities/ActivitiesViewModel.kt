/*
 * Combines the app's live database tables into one enriched task list and turns it into two
 * sectioned lists for the screen: one-off to-dos and scheduled routines and habits. The task set
 * is a MediatorLiveData that rebuilds whenever tasks, goals, tags, task types, files, share
 * objects or the search keyword change. The to-do and recurring mediators then rebuild from that
 * set plus their own display-option menus, card-option menus, tag filters, sub-tasks, saved manual
 * order and (for recurring) units. Each rebuild follows the same steps: attach per-task data, cap
 * the list on the Free plan, filter by status, imported events, sharing and tags, then group into
 * ordered sections. Manual reordering flows back through setActivityOrderIndexData, which stores
 * the new order as a comma-joined id string that later builds read as orderIndex.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.ui.playCompleteAudio
import com.dorsafen.goalswizard.ui.recurringSortBy
import com.dorsafen.goalswizard.ui.recurringSortedBy
import com.dorsafen.goalswizard.ui.sortBy
import com.dorsafen.goalswizard.ui.sortedBy
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Needs the Application both for the AndroidViewModel base and for resolving section titles and
 * menu resources through app.
 */
class ActivitiesViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Only one listener is held; a later setOnNavigationListener call replaces the earlier one,
     * and navigate does nothing until one is set.
     */
    private var navigationListener: ((position: Int, arguments: Any) -> Unit)? = null
    /**
     * Assigned only inside buildToDoDataSet, from the first settings record; playAudioComplete
     * reads whatever value the latest to-do build stored.
     */
    private lateinit var settings: Settings

    val menuManagerToDo = MenuManager(app, R.menu.display_options_todo)
    /**
     * Picks one of three recurring display-option menus by the build flavor string; any flavor not
     * matched by name gets the default menu.
     */
    val menuManagerRecurring = run {
        when (ApplicationUtil.flavor) {
            "GoalsWizard" -> {
                MenuManager(app, R.menu.display_options_recurring_gw)
            }
            "ProductivityWizard" -> {
                MenuManager(app, R.menu.display_options_recurring_pw)
            }
            else -> {
                MenuManager(app, R.menu.display_options_recurring)
            }
        }
    }

    /**
     * The tag section of this popup is filled by noteTagBuildData from the tag table; the selected
     * items then drive filterByTag for to-dos.
     */
    val menuToDoTagsManager = MenuManager(app, R.menu.popup_activities_todo_tags)
    val filterByTagToDoLiveData = menuToDoTagsManager.menuLiveData

    /**
     * Separate manager from the to-do one, so tag selections for routines and for to-dos are
     * stored and cleared independently.
     */
    val menuRecurringTagsManager = MenuManager(app, R.menu.popup_activities_recurring_tags)
    val filterByTagRecurringLiveData = menuRecurringTagsManager.menuLiveData

    /**
     * Card options decide which parts of a to-do card are shown; setToDoDisplayActivities turns
     * them into each task's cardViewParams.
     */
    val menuCardOptionsTodoManager = MenuManager(app, R.menu.popup_activity_card_options_todo)
    val cardOptionsTodoLiveData = menuCardOptionsTodoManager.menuLiveData

    /**
     * Recurring counterpart of the to-do card options, read by setRecurringDisplayActivities.
     */
    val menuCardOptionsRecurringManager = MenuManager(app, R.menu.popup_activity_card_options_recurring)
    val cardOptionsRecurringLiveData = menuCardOptionsRecurringManager.menuLiveData

    // Buttons
    val addRecurring = MutableLiveData<Boolean>()
    /**
     * None of these button signals is read or written by this class's own methods; they only carry
     * values between observers.
     */
    val showRecurringDisplayOptionsDialogFragment = MutableLiveData<Boolean>()
    val openActivityDetailsFragment = MutableLiveData<Any>()
    val openMiniGuideFragment = MutableLiveData<Boolean>()

    /**
     * Only the first row of this query is used; its ids hold the comma-joined task objectIds saved
     * by setActivityOrderIndexData, and the type and name here must match the ones used there for
     * a new record, or the saved order is never read back.
     */
    private val sortingInfoToDoLive =
        SortingInfo.findLive(buildQuery("sortingInfo", "(type = ? AND name = ?)",
            arrayOf("activity", "Activities")))
    /**
     * Same scheme as the to-do record but keyed by the name "Routines", so manual order for
     * routines is kept apart from to-do order.
     */
    private val sortingInfoRecurringLive =
        SortingInfo.findLive(buildQuery("sortingInfo", "(type = ? AND name = ?)",
            arrayOf("activity", "Routines")))
    /**
     * Whole-table live sources; buildTasksWithRelations needs every one of them to have emitted
     * before it produces a task set.
     */
    private val shareObjectLiveData = ShareObject.live
    /**
     * Feeds both the to-do and the recurring mediators; every task in those lists is handed the
     * complete sub-task list.
     */
    private val subTasksLiveData = SubTasks.live
    private val taskLiveData = Task.live
    private val goalLiveData = Goal.live
    private val tagLiveData = Tag.live
    /**
     * Written fully qualified because a bare Unit would resolve to Kotlin's own Unit type.
     */
    private val unitLiveData = com.dorsafen.goalswizard.wizard.database.models.Unit.live
    private val fileLiveData = File.live
    /**
     * Its raw value only gates the task-set build; category lookups use the trimmed copy in
     * taskTypesFiltered.
     */
    private val taskTypes = TaskType.live
    /**
     * Stays null until the task-type source first emits; until then typeName returns "" and
     * orderIndexWithHabitType returns 10 for every habit with a type id.
     */
    private var taskTypesFiltered: List<TaskType>? = null

    /**
     * A change reruns the full task-set build, not only the filter; null or empty means no search
     * filtering.
     */
    val searchKeyWordLiveData = MutableLiveData<String>()

    /**
     * The callback gets the target position and an arbitrary argument object, exactly as passed to
     * navigate.
     */
    fun setOnNavigationListener(listener: (position: Int, arguments: Any) -> Unit) {
        this.navigationListener = listener
    }

    /**
     * Silently ignored while no listener is registered.
     */
    fun navigate(position: Int, any: Any) {
        navigationListener?.let { it(position, any) }
    }

    // total task set
    private val taskDataSetLiveData = MediatorLiveData<List<Task>>()
    /**
     * Each source is removed before it is added because MediatorLiveData.addSource rejects a
     * source that is already registered with a different observer; removing first keeps this
     * method safe to call again. The sources are only observed while the mediator is active, which
     * the forever observer in init ensures.
     */
    private fun initTaskDataSet() {
        //Tasks changed
        taskDataSetLiveData.removeSource(taskLiveData)
        // Every source reuses the same full rebuild; postValue means several changes arriving
        // before the main thread runs collapse into the last list built.
        taskDataSetLiveData.addSource(taskLiveData) {
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Goals changed
        taskDataSetLiveData.removeSource(goalLiveData)
        taskDataSetLiveData.addSource(goalLiveData) {
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Tags changed
        taskDataSetLiveData.removeSource(tagLiveData)
        taskDataSetLiveData.addSource(tagLiveData) {
            // Tag changes must also refresh the tag filter popups, so the menus are rebuilt before
            // the task set itself.
            noteTagBuildData()
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Task Types changed
        taskDataSetLiveData.removeSource(taskTypes)
        // The incoming list is stored first so that, without an "Other Habits" entry,
        // taskTypesFiltered is simply the full list.
        taskDataSetLiveData.addSource(taskTypes) { taskTypes ->
            taskTypesFiltered = taskTypes
            // Matches by exact name; only the id of the first entry with that name is used for
            // trimming.
            val otherHabits = taskTypes.firstOrNull { it.name == "Other Habits" }

            // Drop the trailing "Other Habits" entries
            otherHabits?.let {
                // Only a run at the end of the list is dropped: with types [Work, Health, Other
                // Habits] the result is [Work, Health], while [Other Habits, Work] stays
                // unchanged. A habit whose type is dropped then finds no type, so typeName gives
                // "" and orderIndexWithHabitType gives 10.
                taskTypesFiltered = taskTypes.dropLastWhile {
                    it.objectId == otherHabits.objectId
                }
            }
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Files changed
        taskDataSetLiveData.removeSource(fileLiveData)
        taskDataSetLiveData.addSource(fileLiveData) {
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Share Object changed
        taskDataSetLiveData.removeSource(shareObjectLiveData)
        taskDataSetLiveData.addSource(shareObjectLiveData) {
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }

        //Search keyword changed
        taskDataSetLiveData.removeSource(searchKeyWordLiveData)
        // The keyword filter happens inside buildTasksWithRelations, so typing rebuilds relations
        // for all tasks as well.
        taskDataSetLiveData.addSource(searchKeyWordLiveData) {
            buildTasksWithRelations()?.let { tasks ->
                taskDataSetLiveData.postValue(tasks)
            }
        }
    }

    /**
     * Returns null while any of tasks, goals, tags, files, share objects or task types has not
     * emitted yet; the callers then post nothing and the previous set stays visible.
     */
    private fun buildTasksWithRelations(): List<Task>? {
        val allTasks = taskLiveData.value ?: return null
        // Only the list returned by Task.filterNotShowTemplate is used from here on; the
        // unfiltered list is not touched again.
        val filterNotShowTemplate = Task.filterNotShowTemplate(allTasks)
        val goals = goalLiveData.value ?: return null
        val tags = tagLiveData.value ?: return null
        val files = fileLiveData.value ?: return null
        val shareObjects = shareObjectLiveData.value ?: return null
        // The value is not needed here, but waiting for it ensures category grouping later has
        // types to look up.
        taskTypes.value ?: return null
        val searchKeyword = searchKeyWordLiveData.value
        // Every remaining task is given the complete goal, tag, file and share lists, not subsets;
        // the whole template-filtered list also becomes each task's activitySubRoutines, including
        // the task itself.
        filterNotShowTemplate.forEach { task ->
            task.taskLinkedGoal = goals
            task.taskTags = tags
            task.taskFiles = files
            task.taskShareObjects = shareObjects
            task.activitySubRoutines = filterNotShowTemplate
        }
        // The search match on the name ignores case. When a keyword is set, tasks with a null name are
        // always excluded.
        return Task.filterNotShowSubRoutines(filterNotShowTemplate).filter {
            (searchKeyword.isNullOrEmpty() || it.name?.contains(searchKeyword, true) == true)
        }
    }

    // to do data set
    val todoDisplayOptionsLiveData = menuManagerToDo.menuLiveData
    /**
     * Values posted are insertion-ordered maps from section group to tasks; mutableMapOf, groupBy
     * and toMap all keep insertion order, so the order in which sections are inserted is the order
     * they appear.
     */
    val todoDataSetLiveData = MediatorLiveData<Map<*, List<Any>>>()

    /**
     * Called from init; each of the six sources triggers a complete rebuild, and repeated calls
     * just replace the same observers.
     */
    fun initToDoDataSet() {
        todoDataSetLiveData.removeSource(filterByTagToDoLiveData)
        todoDataSetLiveData.addSource(filterByTagToDoLiveData) {
            buildToDoDataSet()
        }
        todoDataSetLiveData.removeSource(taskDataSetLiveData)
        todoDataSetLiveData.addSource(taskDataSetLiveData) {
            buildToDoDataSet()
        }
        todoDataSetLiveData.removeSource(todoDisplayOptionsLiveData)
        todoDataSetLiveData.addSource(todoDisplayOptionsLiveData) {
            buildToDoDataSet()
        }
        todoDataSetLiveData.removeSource(cardOptionsTodoLiveData)
        todoDataSetLiveData.addSource(cardOptionsTodoLiveData) {
            buildToDoDataSet()
        }
        todoDataSetLiveData.removeSource(subTasksLiveData)
        todoDataSetLiveData.addSource(subTasksLiveData) {
            buildToDoDataSet()
        }
        todoDataSetLiveData.removeSource(sortingInfoToDoLive)
        todoDataSetLiveData.addSource(sortingInfoToDoLive) {
            buildToDoDataSet()
        }
    }

    /**
     * Runs every step in a fixed order: attach sub-tasks and order index, apply the Free-plan cap,
     * set card options, filter by status, imported events, sharing and tags, then group. It
     * returns without posting while any source has no value yet.
     */
    private fun buildToDoDataSet() {
        val tasks = taskDataSetLiveData.value ?: return
        // To-dos are every task that is not recurring, whatever its activity type.
        val toDoTasks = tasks.filter { !it.isRecurring }
        val displayOptions = todoDisplayOptionsLiveData.value ?: return
        val cardDisplayOptions = cardOptionsTodoLiveData.value ?: return
        val subTasks = subTasksLiveData.value ?: return
        // runBlocking holds the calling thread, the main thread for mediator callbacks, until the
        // settings query finishes; with no settings record the build stops without posting.
        settings = runBlocking { Settings.get().await() }.firstOrNull() ?: return
        val sortingInfo = sortingInfoToDoLive.value ?: return
        val filterByTag = filterByTagToDoLiveData.value ?: return

        // These assignments change the task objects held in taskDataSetLiveData, so the recurring
        // build and the count methods see the same instances.
        toDoTasks.forEach {
            it.subTasks = subTasks
            // ids is the comma-joined string written by setActivityOrderIndexData, split back into
            // entries, so this is a list position. For example, with ids "12,7,30", task 7 gets
            // 1 and task 30 gets 2. Only the relative order is used. A task not in the list, or
            // no sorting record at all, gets -1 and sorts before every listed task.
            it.orderIndex = sortingInfo.firstOrNull()?.ids?.split(",")?.indexOf(it.objectId.toString())?.toLong() ?: -1
        }

        // Starts empty and is filled only by filterToDoByStatus; the later filters shrink it in
        // place.
        var dataSet = mutableListOf<Task>()
        val pair = filterTasksForLimitations(toDoTasks.toMutableList(), LimitedItemsType.ACTIVITY)

        // Card options are set on the capped list only, which is the only list that can reach the
        // screen.
        setToDoDisplayActivities(cardDisplayOptions, pair.second)
        filterToDoByStatus(displayOptions, pair.second, dataSet)
        filterToDoByGoogleImported(displayOptions, dataSet)
        filterToDoByShareStatus(displayOptions, dataSet)
        // The tag filter returns a new list, so dataSet is rebound instead of changed in place.
        dataSet = filterByTag(false, filterByTag, dataSet).toMutableList()
        var sections = sortToDoBy(displayOptions, dataSet)
        // The upgrade banner is appended after the regular sections and counts all to-dos, not
        // just the shown ones.
        if (pair.first) {
            sections = createLimitedTasksSection(toDoTasks, sections, LimitedItemsType.ACTIVITY)
        }
        // postValue lets the rebuild run from any thread; only the last posted map before dispatch
        // reaches observers.
        todoDataSetLiveData.postValue(sections)
    }

    /**
     * Registers a click handler on every build, capturing this build's card-option list, and then
     * derives the card parameter map from the current selections.
     */
    private fun setToDoDisplayActivities(cardDisplayOptions: List<MenuItem>, todoTasks: List<Task>) {
        menuCardOptionsTodoManager.setItemDidClick { menuItem ->
            //Get Entire Groups
            val group = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.todo_display_options_include_activity_options
            }
            val groupMain = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.todo_display_options_display_activities
            }
            when {
                // Choosing compact view clicks every selected include option, so all of them end
                // up deselected through the manager's own click handling.
                menuItem.id.toInt() == R.id.todo_display_options_group_display_activities_item_compact_view -> {
                    group?.items?.forEach {
                        if (it.isSelected) {
                            menuCardOptionsTodoManager.itemClick(it)
                        }
                    }
                }
                // Choosing detailed view clicks every unselected include option, so all of them
                // end up selected.
                menuItem.id.toInt() == R.id.todo_display_options_group_display_activities_item_detailed_view -> {
                    group?.items?.forEach {
                        if (!it.isSelected) {
                            menuCardOptionsTodoManager.itemClick(it)
                        }
                    }
                }
                group?.items?.any { !it.isSelected } == true -> {
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.todo_display_options_group_display_activities_item_compact_view
                    }?.isSelected = true
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.todo_display_options_group_display_activities_item_detailed_view
                    }?.isSelected = false
                }
                else -> {
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.todo_display_options_group_display_activities_item_compact_view
                    }?.isSelected = false
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.todo_display_options_group_display_activities_item_detailed_view
                    }?.isSelected = true
                }
            }
        }
        // Every part defaults to shown, so a missing include group or a missing item leaves that
        // part visible.
        val params = mutableMapOf("note" to true,
                                  "subs" to true,
                                  "tags" to true,
                                  "progress" to true,
                "repetition" to true
        )
        // Only items whose id matches one of the five known ids change the map; any other item in
        // the group is ignored.
        cardDisplayOptions.firstOrNull {
            it.id.toInt() == R.id.todo_display_options_include_activity_options
        }?.let { menuItem ->
            menuItem.items.forEach {
                when (it.id.toInt()) {
                    R.id.todo_display_options_include_activity_option_note -> params["note"] = it.isSelected
                    R.id.todo_display_options_include_activity_option_subtask -> params["subs"] = it.isSelected
                    R.id.todo_display_options_include_activity_option_tags -> params["tags"] = it.isSelected
                    R.id.todo_display_options_include_activity_option_progress -> params["progress"] = it.isSelected
                    R.id.todo_display_options_include_activity_option_repetition -> params["repetition"] = it.isSelected
                }
            }
        }
        // One map instance is shared by all tasks of this build rather than copied per task.
        todoTasks.forEach { task ->
            task.cardViewParams = params
        }
    }

    /**
     * Builds a union: each selected status appends its matches in the order the items appear.
     * Selecting none, or having no status group, leaves dataSet empty and the list blank.
     */
    private fun filterToDoByStatus(
        displayOptions: List<MenuItem>,
        todoTasks: List<Task>,
        dataSet: MutableList<Task>
    ) {
        // Status filter
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_todo_group_display
        }?.let { displayStatusGroup ->
            val check = displayStatusGroup.items.filter { it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    // Active means neither on hold nor with status "Completed"; on-hold and
                    // completed are chosen by their own flags.
                    R.id.display_options_activities_todo_group_display_item_active -> dataSet.addAll(todoTasks.filter { !it.isOnHold && it.status != "Completed" })
                    R.id.display_options_activities_todo_group_display_item_hold -> dataSet.addAll(todoTasks.filter { it.isOnHold })
                    R.id.display_options_activities_todo_group_display_item_completed -> dataSet.addAll(todoTasks.filter { it.status == "Completed" })
                }
            }
        }
    }

    /**
     * Acts on the unselected items of the group: when the item is not selected, imported events
     * are removed; when it is selected, dataSet is left as is.
     */
    private fun filterToDoByGoogleImported(displayOptions: List<MenuItem>, dataSet: MutableList<Task>) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_todo_group_display_google
        }?.let { displayGoogleImportedGroup ->
            val check = displayGoogleImportedGroup.items.filter { !it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_activities_todo_group_hide_google_events -> {
                        // A new list is built and copied back because dataSet is the caller's list
                        // and must be changed in place.
                        val newDataSet = dataSet.filter { !it.importedEvent }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                }
            }
        }
    }

    /**
     * Each unselected item removes tasks: for "mine" only tasks shared with or by the user are
     * kept, for "with me" those shared with the user go, for "by me" those shared by the user go.
     * With all three unselected, nothing is left.
     */
    private fun filterToDoByShareStatus(displayOptions: List<MenuItem>, dataSet: MutableList<Task>) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_todo_group_share_status
        }?.let { displayShareStatusGroup ->
            val check = displayShareStatusGroup.items.filter { !it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_activities_todo_group_share_status_item_mine -> {
                        val newDataSet = dataSet.filter { it.isSharedWithMe || it.isSharedByMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                    R.id.display_options_activities_todo_group_share_status_item_with_me -> {
                        val newDataSet = dataSet.filter { !it.isSharedWithMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                    R.id.display_options_activities_todo_group_share_status_item_by_me -> {
                        val newDataSet = dataSet.filter { !it.isSharedByMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                }
            }
        }
    }

    /**
     * Splits off tasks whose status text is "Completed" into a trailing "Done" section; a null
     * status becomes the text "null" and stays active. The rest is grouped by the selected
     * group-by item.
     */
    private fun sortToDoBy(displayOptions: List<MenuItem>, dataSet: List<Task>): MutableMap<GroupAdapter.Group, List<Task>> {
        val completed = dataSet.filter { it.status.toString() == "Completed" }.toMutableList()
        val alsoTasks = dataSet.filter { it.status.toString() != "Completed" }.toMutableList()
        // Resolved once and passed to every sortBy or sortedBy call below.
        val selectedSortingOption = selectedSortingOptionToDo(displayOptions)
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_todo_group_by
        }?.let { groupBy ->
            val groupSortById = groupBy.items.firstOrNull {
                it.isSelected
            }?.id ?: groupBy.items.firstOrNull {
                it.id.toInt() == R.id.display_options_activities_todo_group_sort_item_no_grouping
            }?.id

            return when (groupSortById?.toInt()) {
                // Without grouping there is one untitled section for open tasks, then "Done";
                // empty lists get no section.
                R.id.display_options_activities_todo_group_sort_item_no_grouping -> {
                    completed.sortBy(selectedSortingOption)
                    alsoTasks.sortBy(selectedSortingOption)
                    mutableMapOf<GroupAdapter.Group, List<Task>>().also {
                        if (alsoTasks.isNotEmpty()) {
                            it[GroupAdapter.Group(true)] = alsoTasks
                        }
                        if (completed.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_done,
                                             "Done")] = completed
                        }
                    }
                }
                // Tasks with a non-blank tag text get one section per distinct text; the rest
                // share one catch-all section.
                R.id.display_options_activities_todo_group_sort_item_tag -> {
                    val groupsWithNoTags = alsoTasks.filter { it.tagsDisplayValue.isNullOrBlank() }
                    val groupsWithTags = alsoTasks.filter { !it.tagsDisplayValue.isNullOrBlank() }.toMutableList()
                    if(groupsWithTags.size > 1){
                        // Sorting by the tag text before groupBy makes the sections come out in
                        // that text's natural string order, since groupBy keeps first-appearance
                        // order.
                        groupsWithTags.sortBy { task -> task.tagsDisplayValue }
                    }
                    // The non-null assertion relies on the filter above, which kept only non-blank
                    // tag text; each section's tasks are then sorted by the selected option.
                    val groupedTasksByTag = groupsWithTags.groupBy { it.tagsDisplayValue!! }.mapKeys { tasks ->
                        GroupAdapter.Group(collapsible = true,
                                      icon = R.drawable.ic_section_tag,
                                      title = tasks.key)
                    }.mapValues { tasks ->
                        tasks.value.sortedBy(selectedSortingOption)
                    }.toMutableMap()
                    groupedTasksByTag.also {
                        if (groupsWithNoTags.isNotEmpty()) {
                            // The catch-all gets the title "Other Activities" only when tag
                            // sections exist; alone, it is an untitled default group.
                            it[if (groupsWithTags.isNotEmpty())
                                GroupAdapter.Group(true,
                                              R.drawable.ic_section_date,
                                              "Other Activities"
                                )
                            else
                                GroupAdapter.Group()
                            ] = groupsWithNoTags
                        }

                        if (completed.isNotEmpty()) {
                            it[GroupAdapter.Group(collapsible = true,
                                             icon = R.drawable.ic_section_done,
                                             title = "Done")] = completed
                        }
                    }
                }
                // Tasks with a goal get one section per goal, keyed by the goal object and titled
                // with its name; the no-goal tasks are sorted by the selected option before the
                // catch-all is built.
                R.id.display_options_activities_todo_group_sort_item_goal -> {
                    val groupsWithNoGoal = alsoTasks.filter { it.goal == null }.sortedBy(selectedSortingOption)
                    val groupsWithGoal = alsoTasks.filter { it.goal != null }.toMutableList()
                    if(groupsWithGoal.size > 1){
                        // Sorting by goal name first fixes the section order, because groupBy
                        // keeps first-appearance order.
                        groupsWithGoal.sortBy { task -> task.goal!!.name }
                    }

                    val groupedTasksByGoal = groupsWithGoal.groupBy { task -> task.goal!! }.mapKeys { tasks ->
                        GroupAdapter.Group(collapsible = true,
                                      icon = R.drawable.ic_section_goal,
                                      title = tasks.key.name)
                    }.mapValues { tasks ->
                        tasks.value.sortedBy(selectedSortingOption)
                    }.toMutableMap()
                    groupedTasksByGoal.also {
                        if (groupsWithNoGoal.isNotEmpty()) {
                            it[if (groupsWithGoal.isNotEmpty())
                                GroupAdapter.Group(true,
                                              R.drawable.ic_section_date,
                                              "Other Activities")
                            else
                                GroupAdapter.Group()
                            ] = groupsWithNoGoal
                        }
                        if (completed.isNotEmpty()) {
                            it[GroupAdapter.Group(collapsible = true,
                                             icon = R.drawable.ic_section_done,
                                             title = "Done")] = completed
                        }
                    }
                }
                // Three sections in fixed order: Highest, High, then everything else including any
                // other priority level; each is sorted by the selected option and only added when
                // not empty.
                R.id.display_options_activities_todo_group_sort_item_priority -> {
                    val groupsOfMediumAndLowPriority = alsoTasks.filter { it.priorityLevel != PriorityType.High && it.priorityLevel != PriorityType.Highest}.sortedBy(selectedSortingOption)
                    val groupsOfHighPriority = alsoTasks.filter { it.priorityLevel == PriorityType.High }.sortedBy(selectedSortingOption)
                    val groupsOfHighestPriority = alsoTasks.filter { it.priorityLevel == PriorityType.Highest }.sortedBy(selectedSortingOption)

                    mutableMapOf<GroupAdapter.Group, List<Task>>().also {
                        if (groupsOfHighestPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             "Highest Priority")] = groupsOfHighestPriority
                        }

                        if (groupsOfHighPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             app.getString(R.string.high_priority))] = groupsOfHighPriority
                        }

                        if (groupsOfMediumAndLowPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             app.getString(R.string.other_activities))] = groupsOfMediumAndLowPriority
                        }

                        if (completed.isNotEmpty()) {
                            it[GroupAdapter.Group(collapsible = true,
                                             icon = R.drawable.ic_section_done,
                                             title = "Done")] = completed
                        }
                    }
                }
                else -> {
                    // A selected group-by id that none of the branches knows gives an empty map,
                    // so no sections are shown.
                    return mutableMapOf()
                }
            }
        }
        // Reached only when the group-by group is absent from the display options, which also
        // leaves the list empty.
        return mutableMapOf()
    }

    /**
     * Reads the first selected item of the sort group; no group, no selection or an unknown id all
     * give Newest.
     */
    private fun selectedSortingOptionToDo(displayOptions: List<MenuItem>): ActivitySortTypes {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_todo_group_sort
        }?.let { orderByGroup ->
            orderByGroup.items.firstOrNull {
                it.isSelected
            }?.let {
                return when (it.id.toInt()) {
                    R.id.display_options_activities_todo_group_sort_item_date_newest -> ActivitySortTypes.Newest
                    R.id.display_options_activities_todo_group_sort_item_date_oldest -> ActivitySortTypes.Oldest
                    R.id.display_options_activities_todo_group_sort_item_manual -> ActivitySortTypes.Custom
                    else -> ActivitySortTypes.Newest
                }
            }
        }
        return ActivitySortTypes.Newest
    }


    //recurring data set
    val recurringDisplayOptionsLiveData = menuManagerRecurring.menuLiveData
    /**
     * Stays empty until initRecurringDataSet is called, because init wires only the task set and
     * the to-do mediator.
     */
    val recurringDataSetLiveData = MediatorLiveData<Map<*, List<Any>>>()

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * every source and mediator the two init calls touch. Placed higher, those properties would
     * still be null when addSource runs. The recurring set is not wired here; it only updates once
     * initRecurringDataSet is called.
     */
    // The Free-plan counts read the task set: it stays loaded while this view model lives, whichever page shows.
    private val keepTaskDataSetLoaded = Observer<List<Task>> { }

    /**
     * The forever observer is what makes taskDataSetLiveData active, so its sources are observed
     * and its value stays current for the count methods.
     */
    init {
        initTaskDataSet()
        initToDoDataSet()
        taskDataSetLiveData.observeForever(keepTaskDataSetLoaded)
    }

    /**
     * Removing the forever observer lets the task-set mediator stop observing its sources once the
     * view model is cleared.
     */
    override fun onCleared() = taskDataSetLiveData.removeObserver(keepTaskDataSetLoaded)

    /**
     * Seven sources, each triggering a complete rebuild; units are needed here only, because
     * recurring tasks resolve them through initUnit.
     */
    fun initRecurringDataSet() {
        recurringDataSetLiveData.removeSource(filterByTagRecurringLiveData)
        recurringDataSetLiveData.addSource(filterByTagRecurringLiveData) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(taskDataSetLiveData)
        recurringDataSetLiveData.addSource(taskDataSetLiveData) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(recurringDisplayOptionsLiveData)
        recurringDataSetLiveData.addSource(recurringDisplayOptionsLiveData) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(cardOptionsRecurringLiveData)
        recurringDataSetLiveData.addSource(cardOptionsRecurringLiveData) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(subTasksLiveData)
        recurringDataSetLiveData.addSource(subTasksLiveData) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(sortingInfoRecurringLive)
        recurringDataSetLiveData.addSource(sortingInfoRecurringLive) {
            buildRecurringDataSet()
        }
        recurringDataSetLiveData.removeSource(unitLiveData)
        recurringDataSetLiveData.addSource(unitLiveData) {
            buildRecurringDataSet()
        }
    }

    /**
     * Same step order as buildToDoDataSet, but with routines and habits, no settings read, the
     * recurring menus and the "Routines" order record.
     */
    private fun buildRecurringDataSet() {
        val tasks = taskDataSetLiveData.value ?: return
        // Only scheduled routines and habits count; a scheduled task of any other activity type is
        // excluded here.
        val recurringTasks = tasks.filter {
            (it.activityType == ActivityType.Routine || it.activityType == ActivityType.Habit) && it.isScheduled
        }
        val displayOptions = recurringDisplayOptionsLiveData.value ?: return
        val cardDisplayOptions = cardOptionsRecurringLiveData.value ?: return
        val subTasks = subTasksLiveData.value ?: return
        val sortingInfo = sortingInfoRecurringLive.value ?: return
        val filterByTag = filterByTagRecurringLiveData.value ?: return
        val unitList = unitLiveData.value ?: return


        recurringTasks.forEach {
            // Units are passed to each task before anything reads unit-dependent values during
            // filtering and sorting.
            it.initUnit(unitList)
            it.subTasks = subTasks
            // Uses the same comma-split position scheme as the to-do build, read from the
            // "Routines" record instead.
            it.orderIndex = sortingInfo.firstOrNull()?.ids?.split(",")?.indexOf(it.objectId.toString())?.toLong() ?: -1
        }

        var dataSet = mutableListOf<Task>()
        // The ROUTINES cap is counted over routines and habits together, since both are in
        // recurringTasks.
        val pair = filterTasksForLimitations(recurringTasks.toMutableList(), LimitedItemsType.ROUTINES)

        setRecurringDisplayActivities(cardDisplayOptions, pair.second)
        filterRecurringByStatus(displayOptions, pair.second, dataSet)
        filterRecurringByGoogleImported(displayOptions, dataSet)
        filterRecurringByShareStatus(displayOptions, dataSet)
        // true selects the recurring tag group in the tag popup.
        dataSet = filterByTag(true, filterByTag, dataSet).toMutableList()
        var sections = sortRecurringBy(displayOptions, dataSet)
        if (pair.first) {
            // The banner counts all recurring tasks, shown or not, like the to-do banner.
            sections = createLimitedTasksSection(recurringTasks, sections, LimitedItemsType.ROUTINES)
        }
        recurringDataSetLiveData.postValue(sections)
    }

    /**
     * Recurring counterpart of setToDoDisplayActivities, with the same compact and detailed rules
     * applied to the recurring ids and manager.
     */
    private fun setRecurringDisplayActivities(cardDisplayOptions: List<MenuItem>, recurringTasks: List<Task>) {
        menuCardOptionsRecurringManager.setItemDidClick { menuItem ->
            //Get Entire Groups
            val group = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.recurring_display_options_include_activity_options
            }
            val groupMain = cardDisplayOptions.firstOrNull {
                it.id.toInt() == R.id.recurring_display_options_display_activities
            }
            when {
                menuItem.id.toInt() == R.id.recurring_display_options_group_display_activities_item_compact_view -> {
                    group?.items?.forEach {
                        if (it.isSelected) {
                            menuCardOptionsRecurringManager.itemClick(it)
                        }
                    }
                }
                menuItem.id.toInt() == R.id.recurring_display_options_group_display_activities_item_detailed_view -> {
                    group?.items?.forEach {
                        if (!it.isSelected) {
                            menuCardOptionsRecurringManager.itemClick(it)
                        }
                    }
                }
                group?.items?.any { !it.isSelected } == true -> {
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.recurring_display_options_group_display_activities_item_compact_view
                    }?.isSelected = true
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.recurring_display_options_group_display_activities_item_detailed_view
                    }?.isSelected = false
                }
                else -> {
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.recurring_display_options_group_display_activities_item_compact_view
                    }?.isSelected = false
                    groupMain?.items?.firstOrNull { item ->
                        item.id.toInt() == R.id.recurring_display_options_group_display_activities_item_detailed_view
                    }?.isSelected = true
                }
            }
        }
        // Defaults to every part shown; one map instance ends up shared by all recurring tasks of
        // this build.
        val params = mutableMapOf("note" to true,
                                  "subs" to true,
                                  "tags" to true,
                                  "progress" to true,
                "repetition" to true
        )
        cardDisplayOptions.firstOrNull {
            it.id.toInt() == R.id.recurring_display_options_include_activity_options
        }?.let { menuItem ->
            menuItem.items.forEach {
                when (it.id.toInt()) {
                    R.id.recurring_display_options_include_activity_option_note -> params["note"] = it.isSelected
                    R.id.recurring_display_options_include_activity_option_subtask -> params["subs"] = it.isSelected
                    R.id.recurring_display_options_include_activity_option_tags -> params["tags"] = it.isSelected
                    R.id.recurring_display_options_include_activity_option_progress -> params["progress"] = it.isSelected
                    R.id.recurring_display_options_include_activity_option_repetition -> params["repetition"] = it.isSelected
                }
            }
        }
        recurringTasks.forEach { task ->
            task.cardViewParams = params
        }
    }

    /**
     * Union of the selected statuses: expired, active (neither on hold nor expired) and on hold. A
     * task that is on hold and expired matches two items and is added once for each selected one.
     */
    private fun filterRecurringByStatus(
        displayOptions: List<MenuItem>,
        recurringTasks: List<Task>,
        dataSet: MutableList<Task>
    ) {
        // Status filter
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_recurring_group_display
        }?.let { displayStatusGroup ->
            val check = displayStatusGroup.items.filter { it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_activities_recurring_group_display_item_expired -> dataSet.addAll(recurringTasks.filter { it.isExpired })
                    R.id.display_options_activities_recurring_group_display_item_active -> dataSet.addAll(recurringTasks.filter { !it.isOnHold && !it.isExpired })
                    R.id.display_options_activities_recurring_group_display_item_hold -> dataSet.addAll(recurringTasks.filter { it.isOnHold })
                }
            }
        }
    }

    /**
     * Imported events are removed only while the group's hide item is not selected.
     */
    private fun filterRecurringByGoogleImported(
        displayOptions: List<MenuItem>,
        dataSet: MutableList<Task>
    ) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_recurring_group_display_google
        }?.let { displayGoogleImportedGroup ->
            val check = displayGoogleImportedGroup.items.filter { !it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_activities_recurring_group_hide_google_events -> {
                        val newDataSet = dataSet.filter { !it.importedEvent }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                }
            }
        }
    }

    /**
     * Same removal rules as filterToDoByShareStatus, using the recurring ids.
     */
    private fun filterRecurringByShareStatus(
        displayOptions: List<MenuItem>,
        dataSet: MutableList<Task>
    ) {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_recurring_group_share_status
        }?.let { displayShareStatusGroup ->
            val check = displayShareStatusGroup.items.filter { !it.isSelected }
            check.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_activities_recurring_group_share_status_item_mine -> {
                        val newDataSet = dataSet.filter { it.isSharedWithMe || it.isSharedByMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                    R.id.display_options_activities_recurring_group_share_status_item_with_me -> {
                        val newDataSet = dataSet.filter { !it.isSharedWithMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                    R.id.display_options_activities_recurring_group_share_status_item_by_me -> {
                        val newDataSet = dataSet.filter { !it.isSharedByMe }
                        dataSet.clear()
                        dataSet.addAll(newDataSet)
                    }
                }
            }
        }
    }


    /**
     * Expired tasks are those whose safeEndDate is before removeTime of now; alsoTasks are those
     * whose end date is after removeTime of yesterday, and a task without an end date always lands
     * in alsoTasks. Expired tasks form the trailing "Done" section only in the no-grouping, tag
     * and priority branches; day-part and category grouping leave them out.
     */
    private fun sortRecurringBy(displayOptions: List<MenuItem>, dataSet: List<Task>): MutableMap<GroupAdapter.Group, List<Task>> {
        //All Expired
        val expiredTasks = dataSet.filter { it.safeEndDate?.before(removeTime(Date())) == true }.toMutableList()
        val date = removeTime(Date().addDays(-1))
        //All Sections without expired
        val alsoTasks = dataSet.filter { it.safeEndDate?.after(date) ?: true }.toMutableList()


        // Starts empty so a missing group-by group or an unknown id returns no sections.
        var sections = mutableMapOf<GroupAdapter.Group, List<Task>>()
        val selectedSortingOption = selectedSortingOptionRecurring(displayOptions)
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_recurring_group_by
        }?.let { groupBy ->
            val groupSortById = groupBy.items.firstOrNull {
                it.isSelected
            }?.id ?: groupBy.items.firstOrNull {
                it.id.toInt() == R.id.display_options_activities_recurring_group_sort_item_no_grouping
            }?.id

            when (groupSortById?.toInt()) {
                R.id.display_options_activities_recurring_group_sort_item_day_part -> {
                    // The empty map is passed in and filled by dayPartSortingSections, which
                    // returns the same map.
                    sections = dayPartSortingSections(alsoTasks, sections, selectedSortingOption)
                }
                R.id.display_options_activities_recurring_group_sort_item_no_grouping -> {
                    // recurringSortBy sorts the list in place, so the section receives the already
                    // sorted list.
                    alsoTasks.recurringSortBy(selectedSortingOption)
                    sections.also {
                        if (alsoTasks.isNotEmpty()) {
                            it[GroupAdapter.Group(true)] = alsoTasks
                        }
                        if (expiredTasks.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_done,
                                             "Done")] = expiredTasks
                        }
                    }
                }
                R.id.display_options_activities_recurring_group_sort_item_category -> {
                    // Tasks are sorted before grouping, grouped by typeName (custom types by name,
                    // otherwise "Other Routines" or "Daily Ritual"), and every section is then
                    // ranked by orderIndexWithHabitType of its first task. Example: sections with
                    // ranks Health 2, Other Routines 100, Work 1 and Daily Ritual 101 come out as
                    // Work, Health, Other Routines, Daily Ritual.
                    sections = alsoTasks.recurringSortedBy(selectedSortingOption).groupBy { task ->
                        typeName(task)
                    }.mapKeys { task ->
                        val firstTask = task.value.first()
                        // Routines without a habit type: 101 for daily rituals, 100 for other routines
                        val habitTypeId = if (firstTask.habitTypeId > 0) {
                            // The section's habitTypeId is taken from its first task only; all
                            // tasks in a section share the same typeName but may differ in id.
                            firstTask.habitTypeId
                        } else if (firstTask.isDailyRoutine) {
                            Task.DAILY_RITUAL_TYPE_ID
                        } else {
                            100L
                        }
                        // Edit is offered for the one flavor string checked here, and otherwise
                        // only for the other-routines section whose id is 100.
                        GroupAdapter.Group(collapsible = true,
                                      icon = null,
                                      title = task.key,
                                      showAdd = true,
                                      showEdit = ApplicationUtil.flavor == "SuccessWizard" ||
                                              (habitTypeId == 100L),
                                      habitTypeId = habitTypeId)
                    }.mapValues { tasks ->
                        tasks.value.recurringSortedBy(selectedSortingOption)
                    }.toList().sortedBy {
                        (_, value) -> orderIndexWithHabitType(value.first())
                    }.toMap().toMutableMap()

                }
                // Same tag grouping as the to-do list, except the no-tag tasks are sorted by the
                // selected option and expired tasks form the "Done" section.
                R.id.display_options_activities_recurring_group_sort_item_tag -> {
                    val groupsWithNoTags = alsoTasks.filter { it.tagsDisplayValue.isNullOrBlank() }.recurringSortedBy(selectedSortingOption)
                    val groupsWithTags = alsoTasks.filter { !it.tagsDisplayValue.isNullOrBlank() }.toMutableList()
                    if(groupsWithTags.size > 1){
                        groupsWithTags.sortBy { task -> task.tagsDisplayValue }
                    }
                    val groupedTasksByTag = groupsWithTags.groupBy { it.tagsDisplayValue!! }.mapKeys { tasks ->
                        GroupAdapter.Group(collapsible = true,
                                      icon = R.drawable.ic_section_tag,
                                      title = tasks.key)
                    }.mapValues { tasks ->
                        tasks.value.recurringSortedBy(selectedSortingOption)
                    }.toMutableMap()
                    sections = groupedTasksByTag.also {
                        if (groupsWithNoTags.isNotEmpty()) {
                            it[if (groupsWithTags.isNotEmpty())
                                GroupAdapter.Group(true,
                                              R.drawable.ic_section_date,
                                              "Other Activities")
                            else
                                GroupAdapter.Group()
                            ] = groupsWithNoTags
                        }

                        if (expiredTasks.isNotEmpty()) {
                            it[GroupAdapter.Group(collapsible = true,
                                             icon = R.drawable.ic_section_done,
                                             title = "Done")] = expiredTasks
                        }
                    }
                }
                // Highest, High and everything else, each sorted with recurringSortedBy, followed
                // by the expired "Done" section when present.
                R.id.display_options_activities_recurring_group_sort_item_priority -> {
                    val groupsOfMediumAndLowPriority = alsoTasks.filter { it.priorityLevel != PriorityType.High && it.priorityLevel != PriorityType.Highest}.recurringSortedBy(selectedSortingOption)
                    val groupsOfHighPriority = alsoTasks.filter { it.priorityLevel == PriorityType.High }.recurringSortedBy(selectedSortingOption)
                    val groupsOfHighestPriority = alsoTasks.filter { it.priorityLevel == PriorityType.Highest }.recurringSortedBy(selectedSortingOption)

                    sections = mutableMapOf<GroupAdapter.Group, List<Task>>().also {
                        if (groupsOfHighestPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             "Highest Priority")] = groupsOfHighestPriority
                        }

                        if (groupsOfHighPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             app.getString(R.string.high_priority))] = groupsOfHighPriority
                        }

                        if (groupsOfMediumAndLowPriority.isNotEmpty()) {
                            it[GroupAdapter.Group(true,
                                             R.drawable.ic_section_date,
                                             app.getString(R.string.other_activities))] = groupsOfMediumAndLowPriority
                        }

                        if (expiredTasks.isNotEmpty()) {
                            it[GroupAdapter.Group(collapsible = true,
                                             icon = R.drawable.ic_section_done,
                                             title = "Done")] = expiredTasks
                        }
                    }
                }
                else -> {}
            }
        }
        return sections
    }

    /**
     * First selected item of the recurring sort group; no group, no selection or an unknown id all
     * fall back to Time.
     */
    private fun selectedSortingOptionRecurring(displayOptions: List<MenuItem>) : RecurringActivitySortTypes {
        displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_activities_recurring_group_sort
        }?.let { orderByGroup ->
            orderByGroup.items.firstOrNull {
                it.isSelected
            }?.let {
                return when(it.id.toInt()){
                    R.id.display_options_activities_recurring_group_sort_item_time -> RecurringActivitySortTypes.Time
                    R.id.display_options_activities_recurring_group_sort_item_day -> RecurringActivitySortTypes.Day
                    R.id.display_options_activities_recurring_group_sort_item_manual -> RecurringActivitySortTypes.Custom
                    else -> RecurringActivitySortTypes.Time
                }
            }
        }
        return RecurringActivitySortTypes.Time
    }

    /**
     * Each task goes to the first bucket whose flag is true, checked in the order all-day,
     * morning, afternoon, evening, so a task flagged both morning and evening lands in morning.
     * Sections are added to the passed map in that same order with anytime last.
     */
    private fun dayPartSortingSections(alsoTasks: List<Task>, sections: MutableMap<GroupAdapter.Group, List<Task>>, selectedSortingOption: RecurringActivitySortTypes) : MutableMap<GroupAdapter.Group, List<Task>> {
        val allDayList = arrayListOf<Task>()
        val morningList = arrayListOf<Task>()
        val afternoonList = arrayListOf<Task>()
        val eveningList = arrayListOf<Task>()
        val anytimeList = arrayListOf<Task>()
        alsoTasks.forEach {
            when{
                it.isAllDayActivity -> allDayList.add(it)
                it.isMorning -> morningList.add(it)
                it.isAfternoon -> afternoonList.add(it)
                it.isEvening -> eveningList.add(it)
                else -> anytimeList.add(it)
            }
        }
        // The all-day section appears only when it has tasks and is marked isAllDay.
        allDayList.also {
            if (it.isNotEmpty()){
                it.recurringSortBy(selectedSortingOption)
                sections[GroupAdapter.Group(true, R.drawable.ic_header_all_day, app.applicationContext.getString(R.string.all_day), showAdd = true, isAllDay = true)] = allDayList
            }
        }
        // Morning, afternoon and evening sections are added even when empty, so each stays on
        // screen with its add button; edit is hidden when ApplicationUtil's flavor check is true.
        morningList.also {
            if (it.isNotEmpty()){
                it.recurringSortBy(selectedSortingOption)
            }
            sections[GroupAdapter.Group(true,
                                   R.drawable.ic_section_morning, app.applicationContext.getString(R.string.morning),
                                   showAdd = true,
                                   showEdit = !ApplicationUtil.isGoalsWizard()
            )] = morningList
        }
        afternoonList.also {
            if (it.isNotEmpty()){
                it.recurringSortBy(selectedSortingOption)
            }
            sections[GroupAdapter.Group(true,
                                   R.drawable.ic_section_afternoon, app.applicationContext.getString(R.string.afternoon),
                                   showAdd = true,
                                   showEdit = !ApplicationUtil.isGoalsWizard()
            )] = afternoonList
        }
        eveningList.also {
            if (it.isNotEmpty()){
                it.recurringSortBy(selectedSortingOption)
            }
            sections[GroupAdapter.Group(true,
                                   R.drawable.ic_section_evening, app.applicationContext.getString(R.string.evening),
                                   showAdd = true,
                                   showEdit = !ApplicationUtil.isGoalsWizard()
            )] = eveningList
        }
        // Anytime collects every task without a day-part flag and, like all-day, only appears when
        // not empty.
        anytimeList.also {
            if (it.isNotEmpty()){
                it.recurringSortBy(selectedSortingOption)
                sections[GroupAdapter.Group(true,
                                       R.drawable.ic_section_date,
                                       app.applicationContext.getString(R.string.anytime),
                                       showAdd = true)] = it
            }
        }
        return sections
    }

    /**
     * Returns whether the Free-plan cap applies and the list to show. Only the Free plan is
     * capped, and only when the count reaches numberOfFreeItems for the type, so a list exactly at
     * the limit is marked as capped and gets the banner.
     */
    private fun filterTasksForLimitations(
        allTasks: MutableList<Task>,
        type: LimitedItemsType
    ): Pair<Boolean, List<Task>> {
        // The account manager's authorized plan is used when there is no current account or its
        // plan is null.
        val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
        val lastItemIndex = numberOfFreeItems(type)

        if (plan == Account.Plan.Free) {
            if (allTasks.size >= lastItemIndex) {
                // Sorting by orderIndex first makes the manually ordered tasks the ones kept;
                // unlisted tasks have -1 and are kept before them.
                allTasks.sortBy { object1 -> object1.orderIndex }
                val all = arrayListOf<Task>()
                val shared = arrayListOf<Task>()
                val sharedWithMe = arrayListOf<Task>()
                // Read-only is checked first, so a read-only task that is also shared with the
                // user goes to the read-only list.
                allTasks.forEach { task ->
                    if (task.isReadOnly) {
                        shared.add(task)
                    } else if (task.isSharedWithMe) {
                        sharedWithMe.add(task)
                    } else {
                        all.add(task)
                    }
                }
                allTasks.clear()
                allTasks.addAll(all)
                allTasks.addAll(sharedWithMe)
                // Own tasks come before shared-with-me ones when taking the first N, and every
                // read-only task is appended beyond the limit. Example with a limit of 3: own A,
                // B, D, shared-with-me C and read-only E give [A, B, D] plus E.
                val partList = allTasks.take(lastItemIndex).toMutableList()
                partList.addAll(shared)
                return Pair(true, partList)
            }
        }
        // Below the limit, or on any other plan, the caller's list is returned unchanged.
        return Pair(false, allTasks)
    }

    /**
     * Appends a non-collapsible banner section with an empty task list and an upgrade button. Each
     * task is counted once, in the first matching category: shared-with-me, on hold, completed,
     * else active.
     */
    private fun createLimitedTasksSection(
        allTasks: List<Task>,
        map: MutableMap<GroupAdapter.Group, List<Task>>,
        type: LimitedItemsType
    ): MutableMap<GroupAdapter.Group, List<Task>> {
        var activeLimited = 0
        var hold = 0
        var sharedWithMe = 0
        var completed = 0
        allTasks.forEach { task ->
            when {
                task.isSharedWithMe -> sharedWithMe += 1
                task.isOnHold -> hold += 1
                task.isCompleted -> completed += 1
                else -> activeLimited += 1
            }
        }
        val summary = mutableListOf<String>()
        if (activeLimited > 0) {
            // Only non-zero counts enter the summary; the shared count is appended separately
            // after the joined parts.
            summary.add("$activeLimited 'active'")
        }
        if (hold > 0) {
            summary.add("$hold 'on-hold'")
        }
        if (completed > 0) {
            summary.add("$completed 'completed'")
        }
        val freeLimitedItems = numberOfFreeItems(type)
        // Example: 3 active, 1 completed and 2 shared routines give "You already have 3 'active',
        // 1 'completed' and 2 'shared', " followed by "Routines.".
        val limitedToDoSection = if (type == LimitedItemsType.ROUTINES) {

        "Your Free account is limited to $freeLimitedItems " +
                "Routines.\nYou already have ${summary.joinToString(", ")}${if (sharedWithMe > 0) " and $sharedWithMe 'shared', " else ""} " +
                "Routines.\nTo set and track additional routines please Upgrade your account"
        } else {"Your Free account is limited to $freeLimitedItems " +
                "Todos.\nYou already have ${summary.joinToString(", ")}${if (sharedWithMe > 0) " and $sharedWithMe 'shared', " else ""} " +
                "Todos.\nTo set and track additional todos please Upgrade your account"
        }
        // Inserted last, so the banner appears after all regular sections.
        map[GroupAdapter.Group(collapsible = false,
                title = limitedToDoSection,
                showUpgrade = true)] = listOf()

        return map
    }

    /**
     * Called with the sections currently on screen after a drag. It switches the sort option to
     * manual, numbers every entry, and saves the task ids in display order to the matching order
     * record. Without display options it returns and saves nothing.
     */
    fun setActivityOrderIndexData(todayMapList: Map<*, List<Any>>, recurring: Boolean) {
        val menuItem =
            (if (recurring) recurringDisplayOptionsLiveData.value else todoDisplayOptionsLiveData.value) ?: return
        // apply makes the iterator the receiver, so next() below draws 0, 1, 2 and so on as a
        // running position counter.
        generateSequence(0) { it + 1 }.iterator().apply {
            if (recurring) {
                menuItem.firstOrNull { it.id.toInt() == R.id.display_options_activities_recurring_group_sort }
                    ?.items?.forEach {
                        if (it.id.toInt() == R.id.display_options_activities_recurring_group_sort_item_manual) {
                            it.isSelected = true
                            // Every other item of the sort group is deselected, so manual becomes
                            // the only sort option and later builds sort by the saved order.
                            menuManagerRecurring.dragItem(it)
                        } else {
                            it.isSelected = false
                        }
                    }
            } else {
                menuItem.firstOrNull { it.id.toInt() == R.id.display_options_activities_todo_group_sort }
                    ?.items?.forEach {
                        if (it.id.toInt() == R.id.display_options_activities_todo_group_sort_item_manual) {
                            it.isSelected = true
                            menuManagerToDo.dragItem(it)
                        } else {
                            it.isSelected = false
                        }
                    }
            }

            val singleList = mutableListOf<Any>()
            // Sections are flattened in map iteration order, which is their display order.
            for (item in todayMapList) {
                singleList.addAll(item.value)
            }
            singleList.forEach {
                // A position is consumed for every entry, including entries that are not tasks, so
                // positions here match the split positions read back during rebuilds.
                val orderIndex = next()
                if (it is Task) {
                    it.orderIndex = orderIndex.toLong()
                }
            }
            // Non-task entries become empty strings, leaving empty slots between commas that keep
            // positions aligned. Example: sections [T5, T9] and Done [T2] give "5,9,2" with order
            // indexes 0, 1 and 2.
            val sortingInfoIds = singleList.joinToString(",") {
                when (it) {
                    is Task -> {
                        it.objectId.toString()
                    }
                    else -> {
                        ""
                    }
                }
            }

            (if (recurring) sortingInfoRecurringLive.value?.firstOrNull() ?: SortingInfo(type = "activity",
                                                                                         name = "Routines") else
                sortingInfoToDoLive.value?.firstOrNull() ?: SortingInfo(type = "activity",
                                                                         name = "Activities"))
                .apply {
                    // An existing record is updated in place; otherwise a new one is created with
                    // the type and name that the live queries select.
                    ids = sortingInfoIds
                }.save()
        }
    }

    /**
     * Depends on settings stored by the latest to-do build.
     */
    fun playAudioComplete(requireContext: Context) {
        if (settings.completionSound) {
            playCompleteAudio(requireContext)
        }
    }

    /**
     * True only when the matching tag group exists and at least one tag in it is selected.
     */
    fun isFilteredByTags(isRecurring: Boolean, tagMenuItems: List<MenuItem>): Boolean {
        tagMenuItems.firstOrNull {
            if (isRecurring) it.id.toInt() == R.id.popup_menu_activities_recurring_group_tags_filter
            else it.id.toInt() == R.id.popup_menu_activities_todo_group_tags_filter
        }?.run {
            val notEmptyRecurring = items.filter { it.isSelected }.map { it.id }
            return !notEmptyRecurring.isNullOrEmpty()
        }
        return false
    }

    /**
     * Keeps tasks with at least one tag whose id is among the selected menu ids; tasks without
     * tags are dropped while any tag is selected. With nothing selected, or no tag group, the list
     * is returned unchanged.
     */
    private fun filterByTag(
        isRecurring: Boolean,
        tagMenuItems: List<MenuItem>,
        tasks: List<Task>
    ): List<Task> {
        tagMenuItems.firstOrNull {
            if (isRecurring) it.id.toInt() == R.id.popup_menu_activities_recurring_group_tags_filter
            else it.id.toInt() == R.id.popup_menu_activities_todo_group_tags_filter
        }?.run {
            val notEmptyRecurring = items.filter { it.isSelected }.map { it.id }
            if (notEmptyRecurring.isNotEmpty())
                // Menu item ids are the tag objectIds set by noteTagBuildData, so tag ids are
                // converted to Long to compare.
                return tasks.filter { task ->
                    task.tagIds.any { notEmptyRecurring.contains(it.toLong()) }
                }
        }
        return tasks
    }

    /**
     * Builds separate MenuItem instances for each popup so selections in one menu do not change
     * the other; each item carries the tag's objectId as id and identifier, and a null name
     * becomes "".
     */
    private fun noteTagBuildData() {
        val tags = tagLiveData.value ?: return
        val filterTagsTodo = mutableListOf<MenuItem>()
        val filterTagsRecurring = mutableListOf<MenuItem>()
        tags.forEach { tag ->
            filterTagsTodo.add(MenuItem(id = tag.objectId.toLong(),
                                        identifier = tag.objectId.toString(),
                                        title = tag.name ?: "",
                                        ),
            )
            filterTagsRecurring.add(MenuItem(id = tag.objectId.toLong(),
                                             identifier = tag.objectId.toString(),
                                             title = tag.name ?: "",
                                             ),
            )
        }
        menuToDoTagsManager.addItemsToSection(R.id.popup_menu_activities_todo_group_tags_filter,
                                              filterTagsTodo,
                                              false)
        menuRecurringTagsManager.addItemsToSection(R.id.popup_menu_activities_recurring_group_tags_filter,
            filterTagsRecurring,
            false)
    }

    /**
     * Deselects every to-do tag, saves that state and reloads the menu, then rebuilds directly
     * instead of waiting for the menu's live data. If the tag group is missing, it returns before
     * reloading.
     */
    fun clearTodoTagAllFilters() {
        val menuItems =
            filterByTagToDoLiveData.value ?: return
        menuItems.firstOrNull {
            it.id.toInt() == R.id.popup_menu_activities_todo_group_tags_filter
        }?.apply {
            items.forEach {
                it.isSelected = false
            }
            menuToDoTagsManager.saveCurrentState(this)
        } ?: return
        menuToDoTagsManager.reloadData()
        buildToDoDataSet()
    }

    /**
     * Recurring counterpart of clearTodoTagAllFilters, rebuilding the recurring list directly.
     */
    fun clearRecurringTagAllFilters() {
        val menuItems =
            filterByTagRecurringLiveData.value ?: return
        menuItems.firstOrNull {
            it.id.toInt() == R.id.popup_menu_activities_recurring_group_tags_filter
        }?.apply {
            items.forEach {
                it.isSelected = false
            }
            menuRecurringTagsManager.saveCurrentState(this)
        } ?: return
        menuRecurringTagsManager.reloadData()
        buildRecurringDataSet()
    }

    /**
     * Sort rank for category sections: known category names rank 1 to 9 and any other name 9; a
     * habit type id that cannot be found ranks 10; routines without a habit type rank 100, or 101
     * for daily routines, so they always come last.
     */
    private fun orderIndexWithHabitType(task: Task) =
        if (task.habitTypeId > 0) {
            taskTypesFiltered?.firstOrNull {
                it.objectId == task.habitTypeId
            }?.let { type ->
                when (type.name) {
                    "Work & Business" -> {1}
                    "Health & Wellness" -> {2}
                    "Love & Relationships" -> {3}
                    "Money & Finances" -> {4}
                    "Family & Friends" -> {5}
                    "Recreation & Lifestyle" -> {6}
                    "Spirituality & Faith" -> {7}
                    "Personal Growth" -> {8}
                    "Other Habits" -> {9}
                    else -> {9}
                }
            } ?: 10
        } else {
            if (!task.isDailyRoutine) {
                100
            } else {
                101
            }
        }

    /**
     * Gives the category section title: a habit type id that cannot be found, including while
     * taskTypesFiltered is null, yields "", so all such habits share one untitled section.
     */
    private fun typeName(task: Task): String? {
        if (task.habitTypeId > 0) {
            val type = taskTypesFiltered?.firstOrNull {
                it.objectId == task.habitTypeId
            } ?: return ""
            return type.name
        }
        return if (!task.isDailyRoutine) {
            app.getString(R.string.other_routines)
        } else {
            app.getString(R.string.daily_ritual)
        }
    }

    /**
     * Counts every non-recurring task in the full task set, before any Free-plan cap or filter; 0
     * before the first build.
     */
    fun todoCount() = taskDataSetLiveData.value?.let { dataSet ->
        dataSet.filter { !it.isRecurring }.size
    } ?: 0

    /**
     * Counts scheduled routines that are not sub-routines; habits are counted separately by
     * habitsCount.
     */
    fun recurringCount() = taskDataSetLiveData.value?.let { dataSet ->
        dataSet.filter {
            it.activityType == ActivityType.Routine
                    && it.isScheduled
                    && !it.isSubRoutine
        }.size
    } ?: 0

    /**
     * Counts scheduled habits in the full task set; 0 while the set is not built yet.
     */
    fun habitsCount() = taskDataSetLiveData.value?.let { dataSet ->
        dataSet.filter {
            it.activityType == ActivityType.Habit && it.isScheduled
        }.size
    } ?: 0

    /**
     * Returns the launched Job; it runs in GlobalScope, so clearing this view model does not
     * cancel it, and a null task makes it do nothing.
     */
    fun saveTask(task: Task?) = GlobalScope.launch(Dispatchers.Main) {
            task?.save()
    }

    /**
     * Same launch pattern as saveTask; a null task makes the coroutine do nothing.
     */
    fun deleteTask(task: Task?) = GlobalScope.launch(Dispatchers.Main) {
        task?.delete()
    }

}
