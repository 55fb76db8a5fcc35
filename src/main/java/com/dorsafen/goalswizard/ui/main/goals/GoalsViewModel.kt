/*
 * Keeps the goals screen's data current in two stages and carries out the goal actions the screen
 * asks for. In the first stage, eight live database sources each trigger a background rebuild. The
 * rebuild links every visible goal to its type, unit, shares, image, progress stats and
 * completeness, and posts a list of GoalStatsAdapterModel to goalsDataSetLiveData. In the second
 * stage, buildDataSet filters, sorts and groups that list into Group sections according to the
 * display-options menu, and posts the result to dataSetLiveData. The custom order makes a round
 * trip: setGoalsOrderIndexData saves comma-joined ids into a SortingInfo row, whose live query
 * then starts a rebuild that reads positions back. settings is only filled by a successful
 * rebuild, and playAudioComplete relies on that.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.main.GroupAdapter.Group
import com.dorsafen.goalswizard.ui.main.more.sharingdashboard.CollaborationManager
import com.dorsafen.goalswizard.ui.main.utils.LimitedItemsType
import com.dorsafen.goalswizard.ui.main.utils.numberOfFreeItems
import com.dorsafen.goalswizard.ui.main.utils.duplicateTask
import com.dorsafen.goalswizard.ui.playCompleteAudio
import com.dorsafen.goalswizard.ui.statsForDates
import com.dorsafen.goalswizard.ui.getAllDatesForGoal
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.ObjectController
import com.dorsafen.goalswizard.wizard.buildQuery
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class GoalsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Builds the display-options menu from the goals menu resource; its live menu list is the
     * second input of buildDataSet.
     */
    val menuManager = MenuManager(app, R.menu.display_options_goals)

    private val goalLiveData: LiveData<List<Goal>> = Goal.live
    private val goalTypeLiveData: LiveData<List<GoalType>> = GoalType.live
    private val goalProgressLiveData: LiveData<List<GoalProgress>> = GoalProgress.live
    private val taskLiveData: LiveData<List<Task>> = Task.live
    private val unitLiveData: LiveData<List<Unit>> = Unit.live
    private val shareObjectLiveData: LiveData<List<ShareObject>> = ShareObject.live
    private val fileLiveData: LiveData<List<File>> = File.live
    private val subTasksLiveData: LiveData<List<SubTasks>> = SubTasks.live
    /**
     * The query matches rows with type "goal" and name "Goals", the same values
     * setGoalsOrderIndexData writes, so a saved custom order comes back through this source.
     */
    private val sortingInfoGoalLive: LiveData<List<SortingInfo>> =
        SortingInfo.findLive(buildQuery("sortingInfo", "(type = ? AND name = ?)", arrayOf("goal", "Goals")))
    /**
     * This holds the first-stage result: one stats model per goal that survives the filter, before
     * any menu filtering or sectioning.
     */
    private val goalsDataSetLiveData = MediatorLiveData<List<GoalStatsAdapterModel>>()
    private lateinit var settings: Settings
    /**
     * This is the most recently started build, kept so that the next source change can cancel it.
     */
    private var buildJob: Job? = null
    /**
     * The lock makes builds run one after another instead of overlapping on the same Goal objects.
     */
    private val buildMutex = Mutex()

    var goalsCount = 0
    val displayOptionsLiveData: MutableLiveData<List<MenuItem>> = menuManager.menuLiveData
    /**
     * Each key is a Group section header and each value holds that section's items; a limited-plan
     * group has an empty list.
     */
    val dataSetLiveData = MediatorLiveData<Map<*, List<Any>>>()

    init {
        goalsDataSetLiveData.addSource(goalLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(goalTypeLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(goalProgressLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(taskLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(unitLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(shareObjectLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(fileLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.addSource(sortingInfoGoalLive) { buildGoalsWithRelations() }

        // The empty observer keeps subTasksLiveData observed while the mediator is active, so
        // setGoalRelatedTasksAndMilestones can read its value; sub-task changes start no rebuild.
        goalsDataSetLiveData.addSource(subTasksLiveData) { }

        // A menu change regroups the data without rebuilding relations, and a finished rebuild
        // regroups with the current menu.
        dataSetLiveData.addSource(goalsDataSetLiveData) { buildDataSet() }
        dataSetLiveData.addSource(displayOptionsLiveData) { buildDataSet() }
    }

    /**
     * This runs off the main thread, hence postValue. Every source change starts a new coroutine
     * and cancels the one before; builds run one at a time, so the newest one posts last.
     * It returns early until each source, plus a Settings row, has a value.
     */
    private fun buildGoalsWithRelations() = GlobalScope.launch(start = CoroutineStart.LAZY) { buildMutex.withLock {
        // A build that was cancelled while it waited for the lock stops here, before it reads any
        // source.
        ensureActive()
        val goals = goalLiveData.value ?: return@launch
        val goalTypes = goalTypeLiveData.value ?: return@launch
        val goalProgress = goalProgressLiveData.value ?: return@launch
        val units = unitLiveData.value ?: return@launch
        val shares = shareObjectLiveData.value ?: return@launch
        val files = fileLiveData.value ?: return@launch
        val tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return@launch)
        // This is the only place that assigns settings; playAudioComplete reads it later.
        settings = Settings.get().await().firstOrNull() ?: return@launch
        val sortingInfo = sortingInfoGoalLive.value ?: return@launch
        // A goal is kept if it is major, or if its typeId matches some goal type's objectId
        // and it is not default.
        val filteredGoals: List<Goal> = goals.filter { it.isMajor || goalTypes.any { goalType -> goalType.objectId == it.typeId && !it.isDefault } }
        // goalsCount counts goals after the major/type filter, before any plan limit or menu
        // filtering.
        goalsCount = filteredGoals.size

        filteredGoals.forEach { goal ->
            goal.apply {
                // ids is the comma-joined string saved by setGoalsOrderIndexData, so it is split
                // and indexOf gives a list position. For "12,7,30", goal 7 gets 1. Goals not
                // in the string, or with no sorting info, get -1 and sort first.
                orderIndex = sortingInfo.firstOrNull()?.ids?.split(",")?.indexOf(objectId.toString())?.toLong() ?: -1
            }
        }
        val goalsRelations = mutableListOf<GoalStatsAdapterModel>()
        // Per-goal relations are rebuilt from scratch on every run, so changes to Goal fields made
        // here are overwritten by the next build.
        filteredGoals.forEach { goal ->
            goal.apply {
                this.goalType = goalTypes.firstOrNull { it.objectId == typeId }
                this.initUnit(units)
                this.shareObjects = shares.filter { (sharedId, sharedType) -> sharedType == "goal" && sharedId == objectId }.toMutableList()
                this.goalType?.shareObjects = shares.filter { (sharedId, sharedType) -> sharedType == "goalType" && goalType?.objectId == sharedId }.toMutableList()
                // When several files point at the same goal, the last one in the list supplies the
                // image.
                val imageFile = files.lastOrNull { it.modelType == "goal" && it.modelId == objectId }
                this.image = imageFile?.toBitmap()
                this.imageFile = imageFile
                // The progress rows for this goal are filtered and sorted by objectId. The same
                // ordering is passed both for collecting dates and for computing stats.
                val stats = statsForDates(getAllDatesForGoal(this, goalProgress.filter { it.goalId == objectId }.sortedBy { it.objectId }), this, goalProgress.filter { it.goalId == objectId }.sortedBy { it.objectId })
                // Order matters here: if building the stats model throws, the goal is left out of
                // the list, but if calculateCompleteness throws, the goal has already been added.
                try {
                    goalsRelations.add(getStatsViewModel(this, stats))
                    calculateCompleteness(this, goals, tasks, goalProgress)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        goalsDataSetLiveData.postValue(goalsRelations)
    } }.also { buildJob?.cancel(); buildJob = it; it.start() }

    /**
     * Derives the model's range from stats. start is the largest value, at least 0. end is the
     * smallest positive value, or 0 when there is none. For example, [0, 5, 3, 8] gives start 8
     * and end 3, [0, 0] gives start 0 and end 0, and an empty list gives 0 and 0.
     */
    private fun getStatsViewModel(goal: Goal, stats: List<Int>): GoalStatsAdapterModel {
        // An empty list seeds the fold with 0 so end comes out 0. Otherwise Int.MAX_VALUE lets the
        // first positive value replace it.
        val max = if (stats.isEmpty()) 0 else Int.MAX_VALUE
        val start = stats.fold(0) { acc, s -> if (s > acc) s else acc }
        val end = stats.fold(max) { acc, s -> if (s > 0 && s < acc) s else acc }
        // If no value was positive, end is still Int.MAX_VALUE and is reported as 0.
        val last = if (end == Int.MAX_VALUE) 0 else end
        goal.statsListIsNotEmpty = stats.isNotEmpty()
        return GoalStatsAdapterModel(
            goal = goal,
            stats = stats.toMutableList(),
            start = start,
            end = last
        )
    }

    /**
     * Gathers the goal's direct child milestones (one level only), the tasks of the goal itself
     * plus those of each milestone, and the goal's own progress rows, then hands them to the
     * shared completeness routine.
     */
    private suspend fun calculateCompleteness(goal: Goal, goals: List<Goal>, tasks: List<Task>, progress: List<GoalProgress>) {
        val milestones = goals.filter { it.parentObjectId == goal.objectId }
        val activities = mutableListOf<Task>().apply {
            addAll(tasks.filter { it.goalId == goal.objectId })
            milestones.forEach { milestone ->
                addAll(tasks.filter { it.goalId == milestone.objectId })
            }
        }
        val goalProgress = progress.filter { it.goalId == goal.objectId }
        com.dorsafen.goalswizard.wizard.calculateCompleteness(goal, milestones, activities, goalProgress)
    }

    /**
     * Runs whenever either input changes, and does nothing until both have a value. Filtering goes
     * in this order: plan limit, selected statuses, then share exclusions. The first selected sort
     * item then orders the list and picks the section layout.
     */
    private fun buildDataSet() {
        val list = goalsDataSetLiveData.value ?: return
        val menuItems = displayOptionsLiveData.value ?: return
        // A copy is passed because checkGoalsLimitations reorders and clears the list it receives;
        // list itself stays complete for the limited-plan message.
        val (filteredGoals, isLimitedPlan) = checkGoalsLimitations(list.toMutableList())
        val map = mutableMapOf<Group, List<Any>>()
        var dataSet = mutableListOf<GoalStatsAdapterModel>()

        // Selected status items add their matching goals. The three filters do not overlap, so no
        // goal is added twice. A status other than empty, null, "On Hold" or "Completed" is never
        // shown, and with no status selected the list stays empty.
        menuItems.firstOrNull { it.id == R.id.display_options_goals_group_status.toLong() }?.apply {
            items.filter { it.isSelected }.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_goals_group_item_in_progress -> dataSet.addAll(filteredGoals.filter { goalStats -> goalStats.goal?.status == "" || goalStats.goal?.status == null })
                    R.id.display_options_goals_group_item_hold -> dataSet.addAll(filteredGoals.filter { goalStats -> goalStats.goal?.status == "On Hold" })
                    R.id.display_options_goals_group_item_completed -> dataSet.addAll(filteredGoals.filter { goalStats -> goalStats.goal?.status == "Completed" })
                }
            }
        }

        // Here each unselected share item removes goals. Clearing "mine" keeps only goals shared
        // with or by the user, clearing "with me" drops goals shared with the user, and clearing
        // "by me" drops goals the user shared.
        menuItems.firstOrNull { it.id == R.id.display_options_goals_group_share_status.toLong() }?.apply {
            items.filter { !it.isSelected }.forEach {
                when (it.id.toInt()) {
                    R.id.display_options_goals_group_share_status_item_mine -> dataSet = dataSet.filter { dataSetItem -> dataSetItem.goal?.isSharedWithMe == true || dataSetItem.goal?.isSharedByMe == true }.toMutableList()
                    R.id.display_options_goals_group_share_status_item_with_me -> dataSet = dataSet.filter { dataSetItem -> dataSetItem.goal?.isSharedWithMe == false }.toMutableList()
                    R.id.display_options_goals_group_share_status_item_by_me -> dataSet = dataSet.filter { dataSetItem -> dataSetItem.goal?.isSharedByMe == false }.toMutableList()
                }
            }
        }

        // Only the first selected sort item counts; with none selected no goal section is added.
        // Kotlin's sortBy puts null keys first, and sortByDescending puts them last.
        menuItems.firstOrNull { it.id == R.id.display_options_goals_group_sort.toLong() }?.apply {
            items.firstOrNull { it.isSelected }?.apply {
                when (id.toInt()) {
                    R.id.display_options_goals_group_sort_item_target_date -> {
                        if (dataSet.size > 1) dataSet.sortBy { it.goal?.targetDate }
                        dataSet.createGoalDefaultSections(map)
                    }

                    R.id.display_options_goals_group_sort_item_starting_date -> {
                        if (dataSet.size > 1) dataSet.sortBy { it.goal?.startingDate }
                        dataSet.createGoalDefaultSections(map)
                    }

                    R.id.display_options_goals_group_sort_item_progress -> {
                        if (dataSet.size > 1) dataSet.sortByDescending { it.goal?.progress }
                        dataSet.createGoalDefaultSections(map)
                    }

                    R.id.display_options_goals_group_sort_item_category -> {
                        if (dataSet.size > 1) dataSet.sortBy { it.goal?.goalType?.name }
                        dataSet.createSectionsByCategory(map)
                    }

                    R.id.display_options_goals_group_sort_item_custom -> {
                        // Goals missing from the saved custom order have orderIndex -1, so they
                        // come before the ordered ones.
                        if (dataSet.size > 1) dataSet.sortBy { it.goal?.orderIndex }
                        dataSet.createGoalDefaultSections(map)
                    }
                }
            }
        }

        // mutableMapOf keeps insertion order, so the limited-plan notice comes after the goal
        // sections.
        if (isLimitedPlan) {
            list.createLimitedGoalSection(map)
        }

        dataSetLiveData.postValue(map)
    }

    /**
     * On the Free plan, once the goal count reaches the free limit, this keeps the first
     * free-limit entries from the user's own goals followed by goals shared with them, in custom
     * order, and then appends every read-only goal. For example, with a limit of 3, own goals A
     * and B, shared S1 and S2, and read-only R, the result is A, B, S1, R. The flag is true
     * whenever the limit applies, even when nothing is cut.
     */
    private fun checkGoalsLimitations(goals: MutableList<GoalStatsAdapterModel>): Pair<List<GoalStatsAdapterModel>, Boolean> {
        // The current account's plan is preferred; the account manager's authorized plan is used
        // when there is no current account.
        val plan = Account.currentAccount()?.plan ?: DAL.instance.accountManager.authorizedPlan
        val numberOfFreeItems = numberOfFreeItems(LimitedItemsType.GOALS)

        // On the free plan only the first free goals are shown, read-only goals are always kept
        return if (plan == Account.Plan.Free && goals.size >= numberOfFreeItems) {
            if (goals.size > 1) goals.sortBy { it.goal?.orderIndex }
            val userGoals = mutableListOf<GoalStatsAdapterModel>()
            val readOnlyGoals = mutableListOf<GoalStatsAdapterModel>()
            val sharedWithMeGoals = mutableListOf<GoalStatsAdapterModel>()

            goals.forEach {
                when {
                    // The checks run in order, so a read-only goal that is also shared with the
                    // user counts as read-only and is never cut.
                    it.goal?.isReadOnly == true -> readOnlyGoals.add(it)
                    it.goal?.isSharedWithMe == true -> sharedWithMeGoals.add(it)
                    else -> userGoals.add(it)
                }
            }
            goals.clear()
            goals.addAll(userGoals)
            goals.addAll(sharedWithMeGoals)
            val readOnlyGoalsForLimitedPlan = goals.take(numberOfFreeItems).toMutableList()
            readOnlyGoalsForLimitedPlan.addAll(readOnlyGoals)

            readOnlyGoalsForLimitedPlan to true
        } else {
            goals to false
        }
    }

    /**
     * Counts the unlimited list: shared-with-me goals first, then the remaining goals by status.
     * It adds a header-only group with an upgrade button whose text lists the non-zero counts,
     * such as "2 'active', 1 'completed' and 1 'shared', Goals".
     */
    private fun List<GoalStatsAdapterModel>.createLimitedGoalSection(map: MutableMap<Group, List<Any>>) {
        var activeGoals = 0
        var onHoldGoals = 0
        var completedGoals = 0
        var sharedGoals = 0
        forEach {
            when {
                it.goal?.isSharedWithMe == true -> sharedGoals++
                it.goal?.status == "On Hold" -> onHoldGoals++
                it.goal?.status == "Completed" -> completedGoals++
                else -> activeGoals++
            }
        }
        val statuses = mutableListOf<String>().apply {
            if (activeGoals > 0) add("$activeGoals 'active'")
            if (onHoldGoals > 0) add("$onHoldGoals 'on-hold'")
            if (completedGoals > 0) add("$completedGoals 'completed'")
        }
        val numberOfFreeItems = numberOfFreeItems(LimitedItemsType.GOALS)
        val text = "Your Free account is limited to $numberOfFreeItems Goals.\n" +
                "You already have ${statuses.joinToString(", ")}${if (sharedGoals > 0) " and $sharedGoals 'shared', " else ""} Goals.\n" +
                "To see all your goals, Upgrade your account"
        val group = Group(false, title = text, showUpgrade = true)
        map[group] = emptyList()
    }

    /**
     * Puts every goal that is not completed into one untitled section, in the current sort order,
     * followed by a "Done" section; an empty section is not added.
     */
    private fun MutableList<GoalStatsAdapterModel>.createGoalDefaultSections(map: MutableMap<Group, List<Any>>) {
        val activeGoals = filter { it.goal?.status != "Completed" }
        if (activeGoals.isNotEmpty()) map[Group(false)] = activeGoals
        createCompletedSection(map)
    }

    /**
     * Groups goals that are not completed by type name. Because the list was sorted by that name
     * first, groupBy yields the sections alphabetically. Goals with no type are not shown in any
     * section here.
     */
    private fun MutableList<GoalStatsAdapterModel>.createSectionsByCategory(map: MutableMap<Group, List<Any>>) {
        val activeGoals = filter { it.goal?.status != "Completed" }
        val activeMap = activeGoals.filter { it.goal?.goalType != null }.groupBy { it.goal?.goalType?.name }
        activeMap.forEach { (k, v) ->
            map[Group(true, R.drawable.ic_section_goal, k)] = v
        }
        createCompletedSection(map)
    }

    private fun MutableList<GoalStatsAdapterModel>.createCompletedSection(map: MutableMap<Group, List<Any>>) {
        val completedGoals = filter { it.goal?.status == "Completed" }
        if (completedGoals.isNotEmpty()) map[Group(true, R.drawable.ic_section_done, "Done")] = completedGoals
    }

    /**
     * Called with the sections in their new on-screen order. It forces the custom sort item to be
     * the only selected one, then stores the flattened order as ids in the goal SortingInfo row,
     * creating the row when none exists yet.
     */
    fun setGoalsOrderIndexData(goalMapList: Map<*, List<Any>>) {
        val optionsGroup = displayOptionsLiveData.value ?: return

        optionsGroup.firstOrNull { it.id == R.id.display_options_goals_group_sort.toLong() }?.apply {
            items.forEach {
                if (it.id.toInt() == R.id.display_options_goals_group_sort_item_custom) {
                    it.isSelected = true
                    menuManager.dragItem(it)
                } else it.isSelected = false
            }
        }

        // Sections are flattened in the map's iteration order, so positions run across all groups,
        // including the Done section.
        val goalList = mutableListOf<Any>()
        goalMapList.forEach {
            goalList.addAll(it.value)
        }
        goalList.forEachIndexed { index, item ->
            if (item is Goal) item.orderIndex = index.toLong()
        }
        // Items that are not stats models still take a slot, as an empty entry, so each id's
        // position in the string matches its position in goalList. buildGoalsWithRelations turns
        // that position into orderIndex.
        val ids: String = goalList.joinToString(",") {
            if (it is GoalStatsAdapterModel) {
                it.goal?.objectId.toString()
            } else ""
        }
        val sorting = sortingInfoGoalLive.value?.firstOrNull() ?: SortingInfo().apply {
            name = "Goals"
            type = "goal"
        }
        sorting.ids = ids
        sorting.save()
    }

    fun holdSwitch(goal: Goal) {
        // This toggles between "On Hold" and the empty status, which buildDataSet treats as in
        // progress.
        goal.status = if (goal.status == "On Hold") "" else "On Hold"
        goal.completedDate = null
        goal.save()
    }

    /**
     * For a read-only goal, sharing is stopped instead of deleting it.
     */
    fun delete(goal: Goal) {
        if (goal.isReadOnly) CollaborationManager.stopObjectSharing(goal)
        else goal.delete()
    }

    /**
     * This returns direct child milestones only, and an empty list before goals have loaded.
     */
    fun goalUncompletedMilestones(goal: Goal): List<Goal> {
        return goalLiveData.value?.filter { it.parentObjectId == goal.objectId && it.status != "Completed" } ?: emptyList()
    }

    /**
     * Marks the goal's direct milestones Completed and closes their tasks and the goal's own
     * tasks; the goal passed in is not changed. It returns with no writes if tasks or goals have
     * not loaded yet. Only milestones whose status actually changes are written.
     */
    fun completeRelatedObjects(goal: Goal) {
        val tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return)
        val goals = goalLiveData.value?.filter { it.parentObjectId == goal.objectId } ?: return
        val activities = mutableListOf<Task>().apply {
            goals.forEach { g -> addAll(tasks.filter { it.goalId == g.objectId }) }
            addAll(tasks.filter { it.goalId == goal.objectId })
        }

        val goalOperations = mutableListOf<Pair<ObjectController.OperationType, Goal>>()
        goals.forEach {
            if (it.status != "Completed") {
                it.status = "Completed"
                goalOperations.add(Pair(ObjectController.OperationType.Update, it))
            }
        }
        Goal.manyOperations(goalOperations)

        val taskOperations = mutableListOf<Pair<ObjectController.OperationType, Task>>()
        activities.forEach {
            // isOnTime is checked first: such a task is marked completed, and written only if it
            // was not completed already. A recurring task gets its end date clamped to today with
            // the time removed, and is written even if the date was already earlier. Other tasks
            // are left alone.
            when {
                it.isOnTime -> {
                    if (!it.isCompleted) {
                        it.isCompleted = true
                        taskOperations.add(Pair(ObjectController.OperationType.Update, it))
                    }
                }
                it.isRecurring -> {
                    if (it.safeEndDate == null || it.safeEndDate?.after(Date().removeTime()) == true) it.safeEndDate = Date().removeTime()
                    taskOperations.add(Pair(ObjectController.OperationType.Update, it))
                }
            }
        }
        Task.manyOperations(taskOperations)
    }

    /**
     * Puts every task of the goal and of its direct milestones on hold, and writes each one even
     * if it was already on hold. It returns with no writes if the data has not loaded.
     */
    fun holdRelatedActivities(goal: Goal) {
        val tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return)
        val goals = goalLiveData.value?.filter { it.parentObjectId == goal.objectId } ?: return
        val activities = mutableListOf<Task>().apply {
            goals.forEach { g -> addAll(tasks.filter { it.goalId == g.objectId }) }
            addAll(tasks.filter { it.goalId == goal.objectId })
        }
        val taskOperations = mutableListOf<Pair<ObjectController.OperationType, Task>>()
        activities.forEach {
            it.setupIsOnHold(true)
            taskOperations.add(Pair(ObjectController.OperationType.Update, it))
        }
        Task.manyOperations(taskOperations)
    }

    /**
     * Blocks the calling thread until every milestone, its activities and their sub-task saves
     * have been started. The async blocks run inside runBlocking's scope and interleave at their
     * awaits.
     */
    fun saveSmartGoalRelatedObjects(milestones: List<Goal>) {
        runBlocking {
            val suspendJobs = milestones.map { goal ->
                async {
                    // A milestone with no name, no reminder and setupType 0 counts as blank, so it
                    // and its activities are not saved.
                    val skip = goal.name.isNullOrEmpty() && goal.remind == false && goal.setupType == 0L
                    if (!skip) {
                        goal.save().await()
                        val activities = mutableListOf<Task>().apply {
                            addAll(goal.relatedActivities ?: return@apply)
                        }
                        // The sub-task list is copied before subTasks is cleared. Each activity is
                        // saved with objectId reset to 0 and goalId pointing at the just-saved
                        // milestone. Its sub-tasks are recreated afterward with the activity's
                        // objectId as read after the awaited save.
                        activities.forEach { activity ->
                            val subTasks = activity.subTasksList.toMutableList()
                            activity.apply {
                                objectId = 0
                                this.goalId = goal.objectId
                                this.subTasks = mutableListOf()
                                this.save().await()
                            }
                            subTasks.forEach { subTask ->
                                SubTasks(subTask.name, subTask.orderIndex, activity.objectId).save()
                            }
                        }
                    }
                }
            }
            suspendJobs.awaitAll()
        }
    }

    /**
     * The copy becomes a top-level goal. It is saved before any children,
     * which reference its objectId.
     */
    fun duplicateExistingGoal(goal: Goal): Goal = runBlocking {
        val goalId = goal.objectId
        val duplicatedGoal = goal.copy()
        duplicatedGoal.parentObjectId = 0L
        duplicatedGoal.isMajor = true
        duplicatedGoal.save().await()
        // The goal's milestones and tasks are read fresh from storage, not from the live data.
        // Only one level of milestones is copied, and each milestone copy is saved before its
        // tasks so they can use its objectId.
        val goals = Goal.get().await().filter { it.parentObjectId == goalId }
        val tasks = Task.filterNotShowTemplate(Task.get().await())

        goals.forEach { g ->
            val goalTasks = tasks.filter { it.goalId == g.objectId }
            val milestone = g.copy()
            milestone.apply {
                parentObjectId = duplicatedGoal.objectId
                this.save().await()
                goalTasks.forEach { goalTask -> duplicateTask(goalTask).also { it.goalId = milestone.objectId }.save() }
            }
        }
        val goalTasks = tasks.filter { it.goalId == goalId }
        goalTasks.forEach { goalTask -> duplicateTask(goalTask).also { it.goalId = duplicatedGoal.objectId }.save() }

        return@runBlocking duplicatedGoal
    }

    /**
     * This plays the completion sound only when the settings loaded by the last successful build
     * enable it.
     */
    fun playAudioComplete(requireContext: Context) {
        if (settings.completionSound) {
            playCompleteAudio(requireContext)
        }
    }

    /**
     * Attaches direct milestones and the tasks of the goal and each milestone, with all values
     * read from the live data. Every activity gets the same full sub-task list. It leaves the goal
     * untouched if goals, tasks or sub-tasks have not loaded.
     */
    fun setGoalRelatedTasksAndMilestones(goal: Goal) {
        val goals = goalLiveData.value ?: return
        val tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return)
        val subTasks = subTasksLiveData.value ?: return

        goal.milestones = goals.filter { it.parentObjectId == goal.objectId }
        goal.relatedActivities = tasks.filter { it.goalId == goal.objectId }
        goal.relatedActivities?.forEach { it.subTasks = subTasks }

        goal.milestones?.forEach { g ->
            g.relatedActivities = tasks.filter { it.goalId == g.objectId }
            g.relatedActivities?.forEach { it.subTasks = subTasks }
        }
    }

    /**
     * This holds the goal that updateSmartGoalFromGPT edits; while it is null, that method does
     * nothing.
     */
    var gptSelectedGoal: Goal? = null

    /**
     * Copies the name, achieve date, quantitative target and unit text from the given goal. The
     * unit object and id are cleared so that only the text unit remains, and the goal is marked as
     * a temporary smart goal. Nothing is saved here.
     */
    fun updateSmartGoalFromGPT(goal: Goal) {
        gptSelectedGoal?.unitObject = null
        gptSelectedGoal?.unitId = 0
        gptSelectedGoal?.unitString = null
        gptSelectedGoal?.name = goal.name
        gptSelectedGoal?.achieveDate = goal.achieveDate
        gptSelectedGoal?.quantitativeTarget = goal.quantitativeTarget
        gptSelectedGoal?.unitString = goal.unitString
        gptSelectedGoal?.isTempSmart = true
    }
}
