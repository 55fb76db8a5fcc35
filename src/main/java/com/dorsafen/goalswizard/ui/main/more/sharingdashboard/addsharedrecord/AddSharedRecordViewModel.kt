/*
 * Backs a screen for picking which goals, activities, routines, habits, journal entries, notes and
 * lists to share with one collaborator, and then writes the matching share records. initialize
 * stores the collaborator's email and makes dataSetLiveData recompute through buildData whenever
 * the search keyword or any model LiveData changes. buildData fills one selection list per kind
 * once, from the collaborator's existing share records, and then emits selected rows followed by
 * unselected rows, filtered by the keyword. The select and unselect actions edit those lists and
 * rebuild. share() turns the final selections into insert, update and delete operations on
 * ShareObject records and passes them in one batch.
 */
package com.dorsafen.goalswizard.ui.main.more.sharingdashboard.addsharedrecord

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.dorsafen.goalswizard.wizard.IShareObject
import com.dorsafen.goalswizard.wizard.ObjectController
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.Collaborator
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.Note
import com.dorsafen.goalswizard.wizard.database.models.SWList
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.extensions.currentAccount

/**
 * The seven selection lists and oldSharedObjects live as long as the ViewModel, so selections
 * survive configuration changes and every rebuild.
 */
class AddSharedRecordViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Set only by initialize, where null becomes an empty string; while it is still null, share()
     * skips every collaborator-specific record.
     */
    private var collaboratorEmail: String? = null

    /**
     * One selection list per kind, each pairing a chosen status with a model. Null means not yet
     * seeded: buildData fills each list once from existing share records and never reseeds it, so
     * later user edits survive rebuilds. Before the first successful buildData, every action on
     * these lists does nothing because of the safe calls.
     */
    private var goalListSelect: MutableList<Pair<ObjectStatus, Goal>>? = null
    private var activityListSelect: MutableList<Pair<ObjectStatus, Task>>? = null
    private var routineListSelect: MutableList<Pair<ObjectStatus, Task>>? = null
    private var habitListSelect: MutableList<Pair<ObjectStatus, Task>>? = null
    private var diaryListSelect: MutableList<Pair<ObjectStatus, Diary>>? = null
    private var noteListSelect: MutableList<Pair<ObjectStatus, Note>>? = null
    private var swListsListSelect: MutableList<Pair<ObjectStatus, SWList>>? = null
    /**
     * Every model found already shared with this collaborator during seeding; share() compares it
     * with the final selections to find records to delete.
     */
    private var oldSharedObjects: MutableList<IShareObject>? = mutableListOf()

    // Initialization
    fun initialize(email: String?) {
        // Null becomes an empty string, so the `?: return@forEach` checks in share() pass after
        // initialization.
        collaboratorEmail = email ?: ""
        setSubtitle.value = collaboratorEmail
        // MediatorLiveData.addSource throws when the same source is added again with a different
        // observer, so initialize is meant to run once per ViewModel.
        initLiveData()
    }

    // MARK: - Live Data Queries
    val searchKeyWordLiveData = MutableLiveData<String>()
    /**
     * Each row is (pager tab, (share status, (Selected or Unselected, model))). buildData orders
     * the rows Goal, Activity, Routine, Habit, Diary, Note, List, with selected rows before
     * unselected ones inside each tab.
     */
    val dataSetLiveData = MediatorLiveData<List<Pair<SharePagerType, Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, IShareObject>>>>>()
    val setSubtitle = MutableLiveData<CharSequence>()

    /**
     * Model LiveData sources; buildData needs a value from each of these before it emits anything.
     */
    private val taskLiveData = Task.live
    private val goalLiveData = Goal.live
    private val goalTypeLiveData = GoalType.live
    private val diaryLiveData = Diary.live
    private val noteLiveData = Note.live
    private val swListLiveData = SWList.live
    private val shareObjectLiveData = ShareObject.live
    private val collaboratorLiveData = Collaborator.live

    private fun initLiveData() {
        // Every source funnels into the same full rebuild, so any change to the search text or to
        // stored data recomputes the whole row list.
        dataSetLiveData.addSource(searchKeyWordLiveData) { buildData() }
        dataSetLiveData.addSource(taskLiveData) { buildData() }
        dataSetLiveData.addSource(goalTypeLiveData) { buildData() }
        dataSetLiveData.addSource(goalLiveData) { buildData() }
        dataSetLiveData.addSource(diaryLiveData) { buildData() }
        dataSetLiveData.addSource(noteLiveData) { buildData() }
        dataSetLiveData.addSource(swListLiveData) { buildData() }
        dataSetLiveData.addSource(shareObjectLiveData) { buildData() }
        dataSetLiveData.addSource(collaboratorLiveData) { buildData() }
    }

    /**
     * Rebuilds dataSetLiveData from the current LiveData values and the selection lists. It
     * returns without emitting until every model source has produced a value; only the search
     * keyword may still be null.
     */
    fun buildData() {
        val collaborators = collaboratorLiveData.value ?: return
        val allObjects = shareObjectLiveData.value ?: return
        val goalTypes = goalTypeLiveData.value ?: return
        val diaries = diaryLiveData.value ?: return
        val notes = noteLiveData.value ?: return
        val swLists = swListLiveData.value ?: return

        // A task is kept when it is not completed, not on hold, and either not recurring, or
        // recurring with a type other than Activity and scheduled. A recurring Activity is
        // therefore always dropped.
        val tasks = (taskLiveData.value ?: return).filter {
            !it.isCompleted && !it.isOnHold && (!it.isRecurring || (it.activityType != ActivityType.Activity && it.isScheduled))
        }.let { Task.filterNotShowTemplate(it) }
        val goals = (goalLiveData.value ?: return).filter {
            // A goal stays when it is major, or when some goal type's objectId is its typeId and the
            // goal is not default.
            it.isMajor || goalTypes.any { type -> type.objectId == it.typeId && !it.isDefault }
        }

        // Missing search text acts as the empty string, which every contains check matches, so all
        // rows pass.
        val keyWord = searchKeyWordLiveData.value ?: ""


        // Each model gets the share records whose model type string and object id match it, with
        // the first two components of ShareObject destructured as id and type. This writes into
        // the model instances held by the LiveData, and the ownership filters below read these
        // lists. Diaries match the type string journal and lists match list.
        goals.forEach { goal ->
            goal.shareObjects =
                allObjects.filter { (modelObjectID, modelType) -> modelType == "goal" && modelObjectID == goal.objectId }
                    .toMutableList()
        }

        tasks.forEach { task ->
            task.shareObjects =
                allObjects.filter { (modelObjectID, modelType) -> modelType == "task" && modelObjectID == task.objectId }
                    .toMutableList()
        }

        diaries.forEach { diary ->
            diary.shareObjects =
                allObjects.filter { (modelObjectID, modelType) -> modelType == "journal" && modelObjectID == diary.objectId }
                    .toMutableList()
        }

        notes.forEach { note ->
            note.shareObjects =
                allObjects.filter { (modelObjectID, modelType) -> modelType == "note" && modelObjectID == note.objectId }
                    .toMutableList()
        }

        swLists.forEach { swList ->
            swList.shareObjects =
                allObjects.filter { (modelObjectID, modelType) -> modelType == "list" && modelObjectID == swList.objectId }
                    .toMutableList()
        }

        // A model is offered only when isOwner is true or it has no share records at all. Models
        // that have share records and isOwner false are excluded from every tab.
        val mGoals = goals.filter { it.isOwner || it.shareObjects.size == 0 }
        val mTasks = tasks.filter { it.isOwner || it.shareObjects.size == 0 }
        val mDiaries = diaries.filter { it.isOwner || it.shareObjects.size == 0 }
        val mNotes = notes.filter { it.isOwner || it.shareObjects.size == 0 }
        val mSwLists = swLists.filter { it.isOwner || it.shareObjects.size == 0 }

        // Exact, case-sensitive match on email. If no collaborator matches, the seeding checks
        // below compare null with each record's lowercaseEmail, so only records with a null
        // lowercaseEmail are taken.
        val collaborator = collaborators.find { collaboratorEmail == it.email }

        // Source
        val data = mutableListOf<Pair<SharePagerType, Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, IShareObject>>>>()
        // Per-tab row lists: selected rows are appended first, then unselected rows that are not
        // already present.
        var goalItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Goal>>>()
        var taskItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Task>>>()
        var routineItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Task>>>()
        var habitItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Task>>>()
        var diaryItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Diary>>>()
        var noteItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, Note>>>()
        var listSWItems = mutableListOf<Pair<ObjectStatus, Pair<AddShareRecordViewPagerAdapter.ItemType, SWList>>>()

        // Selected
        if (goalListSelect == null) {
            goalListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val goal = mGoals.firstOrNull { gl -> it.modelType == "goal" && it.modelObjectId == gl.objectId }
                    if (goal != null) {
                        goalListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), goal))
                        oldSharedObjects?.add(goal)
                    }
                }
            }
        }
        // Selected rows are filtered by a case-sensitive contains on the name; for example,
        // keyword Run keeps "Run 5k" but not "morning run".
        goalListSelect?.forEach {
            if (it.second.name.contains(keyWord)) {
                goalItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Same seeding as for goals, but only tasks whose activityType is Activity; routines and
        // habits get their own lists below from the same task set.
        if (activityListSelect == null) {
            activityListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val task = mTasks.firstOrNull { t -> it.modelType == "task" && it.modelObjectId == t.objectId && t.activityType == ActivityType.Activity }
                    if (task != null) {
                        activityListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), task))
                        oldSharedObjects?.add(task)
                    }
                }
            }
        }

        activityListSelect?.forEach {
            // A null task name counts as empty, so with a non-empty keyword such tasks are hidden.
            if ((it.second.name ?: "").contains(keyWord)) {
                taskItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Routine seeding follows the same rules, restricted to ActivityType.Routine.
        if (routineListSelect == null) {
            routineListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val routine = mTasks.firstOrNull { t ->
                        it.modelType == "task" && it.modelObjectId == t.objectId && t.activityType == ActivityType.Routine
                    }
                    if (routine != null) {
                        routineListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), routine))
                        oldSharedObjects?.add(routine)
                    }
                }
            }
        }
        routineListSelect?.forEach {
            if ((it.second.name ?: "").contains(keyWord)) {
                routineItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Habit seeding follows the same rules, restricted to ActivityType.Habit.
        if (habitListSelect == null) {
            habitListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val habit = mTasks.firstOrNull { t ->
                        it.modelType == "task" && it.modelObjectId == t.objectId && t.activityType == ActivityType.Habit
                    }
                    if (habit != null) {
                        habitListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), habit))
                        oldSharedObjects?.add(habit)
                    }
                }
            }
        }
        habitListSelect?.forEach {
            if ((it.second.name ?: "").contains(keyWord)) {
                habitItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Share records of model type journal seed the diary list; diaries are searched by
        // messageSubject, with null treated as empty.
        if (diaryListSelect == null) {
            diaryListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val diary = mDiaries.firstOrNull { d -> it.modelType == "journal" && it.modelObjectId == d.objectId }
                    if (diary != null) {
                        diaryListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), diary))
                        oldSharedObjects?.add(diary)
                    }
                }
            }
        }
        diaryListSelect?.forEach {
            if ((it.second.messageSubject ?: "").contains(keyWord)) {
                diaryItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Notes are matched on model type note and searched by their value text.
        if (noteListSelect == null) {
            noteListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val note = mNotes.firstOrNull { n -> it.modelType == "note" && it.modelObjectId == n.objectId }
                    if (note != null) {
                        noteListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), note))
                        oldSharedObjects?.add(note)
                    }
                }
            }
        }
        noteListSelect?.forEach {
            if ((it.second.value ?: "").contains(keyWord)) {
                noteItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Lists are matched on model type list and searched by name.
        if (swListsListSelect == null) {
            swListsListSelect = mutableListOf()
            allObjects.forEach {
                if (collaborator?.email == it.lowercaseEmail && it.type != "Owner" && it.type != "Assigner") {
                    val swList = mSwLists.firstOrNull { l -> it.modelType == "list" && it.modelObjectId == l.objectId }
                    if (swList != null) {
                        swListsListSelect?.add(Pair(ObjectStatus.statusWithType(it.type!!), swList))
                        oldSharedObjects?.add(swList)
                    }
                }
            }
        }
        swListsListSelect?.forEach {
            if (it.second.name.contains(keyWord)) {
                listSWItems.add(Pair(it.first, Pair(AddShareRecordViewPagerAdapter.ItemType.Selected, it.second)))
            }
        }

        // Unselected
        mGoals.forEach {
            // Unselected rows: each offered goal that matches the keyword and has no selected row
            // with the same objectId. Because selected rows used the same keyword test, a selected
            // goal never appears twice. Example: keyword Run, goals "Run 5k" (selected as Share)
            // and "Running club" give (Share, Selected, Run 5k) followed by (UnShare, Unselected,
            // Running club).
            if (it.name.contains(keyWord) && goalItems.find { (_, target) ->
                    target.second.objectId == it.objectId
                } == null) {
                goalItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
            }
        }
        mTasks.forEach {
            if ((it.name ?: "").contains(keyWord)) {
                // Tasks are routed to tabs by activityType; a type other than Activity, Routine or
                // Habit gets no row.
                when (it.activityType) {
                    ActivityType.Activity -> {
                        if (taskItems.find { (_, target) ->
                                target.second.objectId == it.objectId
                            } == null) {
                            taskItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                        }
                    }
                    ActivityType.Routine -> {
                        if (routineItems.find { (_, target) ->
                                target.second.objectId == it.objectId
                            } == null) {
                            routineItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                        }
                    }
                    ActivityType.Habit -> {
                        if (habitItems.find { (_, target) ->
                                target.second.objectId == it.objectId
                            } == null) {
                            habitItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                        }
                    }
                }
            }
        }
        // Diaries, notes and lists follow the same rule, searched by messageSubject, value and
        // name respectively.
        mDiaries.forEach {
            if ((it.messageSubject ?: "").contains(keyWord)) {
                if (diaryItems.find { (_, target) ->
                        target.second.objectId == it.objectId
                    } == null) {
                    diaryItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                }
            }
        }
        mNotes.forEach {
            if ((it.value ?: "").contains(keyWord)) {
                if (noteItems.find { (_, target) ->
                        target.second.objectId == it.objectId
                    } == null) {
                    noteItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                }
            }
        }
        mSwLists.forEach {
            if (it.name.contains(keyWord)) {
                if (listSWItems.find { (_, target) ->
                        target.second.objectId == it.objectId
                    } == null) {
                    listSWItems.add(Pair(ObjectStatus.UnShare, Pair(AddShareRecordViewPagerAdapter.ItemType.Unselected, it)))
                }
            }
        }

        // Flattening in fixed tab order tags each row with its SharePagerType.
        goalItems.forEach { data.add(Pair(SharePagerType.Goal, it)) }
        taskItems.forEach { data.add(Pair(SharePagerType.Activity, it)) }
        routineItems.forEach { data.add(Pair(SharePagerType.Routine, it)) }
        habitItems.forEach { data.add(Pair(SharePagerType.Habit, it)) }
        diaryItems.forEach { data.add(Pair(SharePagerType.Diary, it)) }
        noteItems.forEach { data.add(Pair(SharePagerType.Note, it)) }
        listSWItems.forEach { data.add(Pair(SharePagerType.List, it)) }

        // Setting value requires the main thread; buildData runs from the MediatorLiveData
        // callbacks and from the actions below.
        dataSetLiveData.value = data
    }

    // MARK: - Actions
    fun updateStatusList(item: Pair<ObjectStatus, IShareObject>) {
        when (item.second) {
            is Goal -> {
                goalListSelect?.firstOrNull { it.second == item.second }?.let { goalListSelect?.remove(it) }
                goalListSelect?.add(Pair(item.first, item.second as Goal))
            }
            is Task -> {
                val task = item.second as Task
                when (task.activityType) {
                    ActivityType.Activity -> {
                        activityListSelect?.firstOrNull { it.second == item.second }?.let { activityListSelect?.remove(it) }
                        activityListSelect?.add(Pair(item.first, item.second as Task))
                    }
                    ActivityType.Routine -> {
                        routineListSelect?.firstOrNull { it.second == item.second }?.let { routineListSelect?.remove(it) }
                        routineListSelect?.add(Pair(item.first, item.second as Task))
                    }
                    ActivityType.Habit -> {
                        habitListSelect?.firstOrNull { it.second == item.second }?.let { habitListSelect?.remove(it) }
                        habitListSelect?.add(Pair(item.first, item.second as Task))
                    }
                }
            }
            is Diary -> {
                diaryListSelect?.firstOrNull { it.second == item.second }?.let { diaryListSelect?.remove(it) }
                diaryListSelect?.add(Pair(item.first, item.second as Diary))
            }
            is Note -> {
                noteListSelect?.firstOrNull { it.second == item.second }?.let { noteListSelect?.remove(it) }
                noteListSelect?.add(Pair(item.first, item.second as Note))
            }
            is SWList -> {
                swListsListSelect?.firstOrNull { it.second == item.second }?.let { swListsListSelect?.remove(it) }
                swListsListSelect?.add(Pair(item.first, item.second as SWList))
            }
        }
    }

    /**
     * Marks every model of one tab as Share, keeping entries already selected with their current
     * status. Candidates come straight from the LiveData value (tasks only pass the template
     * filter and the activityType check), not through buildData's completed, on-hold or ownership
     * filters. If the LiveData has no value yet, the method returns before buildData.
     */
    fun selectedAll(sharePagerType: SharePagerType) {
        when (sharePagerType) {
            SharePagerType.Goal -> {
                (goalLiveData.value ?: return).forEach {
                    if (goalListSelect?.firstOrNull { i -> i.second == it } == null) {
                        goalListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.Activity -> {
                Task.filterNotShowTemplate(taskLiveData.value ?: return).filter { it.activityType == ActivityType.Activity }.forEach {
                    if (activityListSelect?.firstOrNull { i -> i.second == it } == null) {
                        activityListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.Routine -> {
                Task.filterNotShowTemplate(taskLiveData.value ?: return).filter { it.activityType == ActivityType.Routine }.forEach {
                    if (routineListSelect?.firstOrNull { i -> i.second == it } == null) {
                        routineListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.Habit -> {
                Task.filterNotShowTemplate(taskLiveData.value ?: return).filter { it.activityType == ActivityType.Habit }.forEach {
                    if (habitListSelect?.firstOrNull { i -> i.second == it } == null) {
                        habitListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.Diary -> {
                (diaryLiveData.value ?: return).forEach {
                    if (diaryListSelect?.firstOrNull { i -> i.second == it } == null) {
                        diaryListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.Note -> {
                (noteLiveData.value ?: return).forEach {
                    if (noteListSelect?.firstOrNull { i -> i.second == it } == null) {
                        noteListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
            SharePagerType.List -> {
                (swListLiveData.value ?: return).forEach {
                    if (swListsListSelect?.firstOrNull { i -> i.second == it } == null) {
                        swListsListSelect?.add(Pair(ObjectStatus.Share, it))
                    }
                }
            }
        }
        buildData()
    }

    /**
     * Empties one tab's selections; the rebuild then shows all of its models as Unselected with
     * UnShare.
     */
    fun unSelectedAll(sharePagerType: SharePagerType) {
        when (sharePagerType) {
            SharePagerType.Goal -> {
                goalListSelect?.clear()
            }
            SharePagerType.Activity -> {
                activityListSelect?.clear()
            }
            SharePagerType.Routine -> {
                routineListSelect?.clear()
            }
            SharePagerType.Habit -> {
                habitListSelect?.clear()
            }
            SharePagerType.Diary -> {
                diaryListSelect?.clear()
            }
            SharePagerType.Note -> {
                noteListSelect?.clear()
            }
            SharePagerType.List -> {
                swListsListSelect?.clear()
            }
        }
        buildData()
    }

    /**
     * Adds the item as Share without checking for an existing entry, so it expects an item that is
     * currently unselected. The model must be of the class matching the tab, or the cast throws
     * ClassCastException.
     */
    fun selectedItem(item: Pair<SharePagerType, IShareObject>) {
        when (item.first) {
            SharePagerType.Goal -> {
                goalListSelect?.add(Pair(ObjectStatus.Share, (item.second as Goal)))
            }
            SharePagerType.Activity -> {
                activityListSelect?.add(Pair(ObjectStatus.Share, (item.second as Task)))
            }
            SharePagerType.Routine -> {
                routineListSelect?.add(Pair(ObjectStatus.Share, (item.second as Task)))
            }
            SharePagerType.Habit -> {
                habitListSelect?.add(Pair(ObjectStatus.Share, (item.second as Task)))
            }
            SharePagerType.Diary -> {
                diaryListSelect?.add(Pair(ObjectStatus.Share, (item.second as Diary)))
            }
            SharePagerType.Note -> {
                noteListSelect?.add(Pair(ObjectStatus.Share, (item.second as Note)))
            }
            SharePagerType.List -> {
                swListsListSelect?.add(Pair(ObjectStatus.Share, (item.second as SWList)))
            }
        }
        buildData()
    }

    /**
     * Removes the first entry equal to the item's model from that tab's list, then rebuilds; an
     * absent item leaves the list unchanged.
     */
    fun unSelectedItem(item: Pair<SharePagerType, IShareObject>) {
        when (item.first) {
            SharePagerType.Goal -> {
                goalListSelect?.firstOrNull { it.second == item.second }?.let {
                    goalListSelect?.remove(it)
                }
            }
            SharePagerType.Activity -> {
                activityListSelect?.firstOrNull { it.second == item.second }?.let {
                    activityListSelect?.remove(it)
                }
            }
            SharePagerType.Routine -> {
                routineListSelect?.firstOrNull { it.second == item.second }?.let {
                    routineListSelect?.remove(it)
                }
            }
            SharePagerType.Habit -> {
                habitListSelect?.firstOrNull { it.second == item.second }?.let {
                    habitListSelect?.remove(it)
                }
            }
            SharePagerType.Diary -> {
                diaryListSelect?.firstOrNull { it.second == item.second }?.let {
                    diaryListSelect?.remove(it)
                }
            }
            SharePagerType.Note -> {
                noteListSelect?.firstOrNull { it.second == item.second }?.let {
                    noteListSelect?.remove(it)
                }
            }
            SharePagerType.List -> {
                swListsListSelect?.firstOrNull { it.second == item.second }?.let {
                    swListsListSelect?.remove(it)
                }
            }
        }
        buildData()
    }

    /**
     * Turns the selections into one list of ShareObject operations and hands it to
     * ShareObject.manyOperations. It does not call buildData itself.
     */
    fun share() {
        val objectQueries = mutableListOf<Pair<ObjectController.OperationType, ShareObject>>()
        val shares = mutableListOf<IShareObject>()
        val collaborates = mutableListOf<IShareObject>()
        val assigners = mutableListOf<IShareObject>()

        // Each tab's selections are split by status; UnShare and any other status end up in none
        // of the three lists.
        goalListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        activityListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        routineListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        habitListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        diaryListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        noteListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }
        swListsListSelect?.forEach {
            when (it.first) {
                ObjectStatus.Share -> shares.add(it.second)
                ObjectStatus.Collaborate -> collaborates.add(it.second)
                ObjectStatus.Assign -> assigners.add(it.second)
                else -> {}
            }
        }

        // Add objects
        shares.forEach {
            // A model with no share records yet first gets an Owner record for the current
            // account, queued before the collaborator's record.
            if (it.sharedObjects().size == 0) {
                // Add owner for object
                objectQueries.add(it.ownerObjectForModel())
            }
            val collaboratorEmail = collaboratorEmail ?: return@forEach
            // Null means the collaborator already has a Share or AssignerShare record, so nothing
            // is queued. A record whose objectId is 0 is inserted; any other record is updated.
            it.shareTypeRelationObjectForModel(collaboratorEmail)?.let {
                objectQueries.add(Pair(if (it.objectId == 0L) ObjectController.OperationType.Insert else ObjectController.OperationType.Update, it))
            }
        }

        // Collaborate follows the same steps as Share, using the Collaborate type rules.
        collaborates.forEach {
            if (it.sharedObjects().size == 0) {
                // Add owner for object
                objectQueries.add(it.ownerObjectForModel())
            }
            val collaboratorEmail = collaboratorEmail ?: return@forEach
            it.collaborateTypeRelationObjectForModel(collaboratorEmail)?.let { cl ->
                objectQueries.add(Pair(if (cl.objectId == 0L) ObjectController.OperationType.Insert else ObjectController.OperationType.Update, cl))
            }
        }

        // Assigning replaces all existing share records of the model: each is queued for delete,
        // then the current account gets an AssignerShare insert and the collaborator an Owner
        // insert. If collaboratorEmail is null, only the AssignerShare insert is queued for that
        // model.
        assigners.forEach {
            it.sharedObjects().forEach {
                // Clean old
                objectQueries.add(Pair(ObjectController.OperationType.Delete, it))
            }
            objectQueries.add(Pair(ObjectController.OperationType.Insert,
                ShareObject(it.modelID(), it.modelType(), Account.currentAccount()?.email, "AssignerShare")))
            objectQueries.add(Pair(ObjectController.OperationType.Insert,
                ShareObject(it.modelID(), it.modelType(), collaboratorEmail ?: return@forEach, "Owner")))
        }

        // Models seeded as already shared but now in none of the three status lists (unselected or
        // set to UnShare) need their records for this collaborator removed; contains compares by
        // model equality.
        var removedObjects = oldSharedObjects?.toMutableList()
        oldSharedObjects?.forEach {
            if (shares.contains(it) || collaborates.contains(it) || assigners.contains(it)) {
                removedObjects?.remove(it)
            }
        }

        // For each such model, the collaborator's record is queued for delete and removed from the
        // sharedObjects() list. If exactly one record then remains, it is deleted too, even when
        // no record for this collaborator was found. Example: records Owner (current user) and
        // Share (collaborator) give two deletes, leaving the model with no records.
        removedObjects?.forEach {
            val each = collaboratorEmail ?: return@forEach
            val removedObject = it.relationObjectOfCollaborator(each)
            val mutations = it.sharedObjects()
            removedObject?.let {
                objectQueries.add(Pair(ObjectController.OperationType.Delete, it))
                mutations.remove(it)
            }
            if (mutations.size == 1) {
                // Only one relation is left: delete it as well.
                objectQueries.add(Pair(ObjectController.OperationType.Delete, mutations.first()))
            }
        }
        // The list holds the operations in the order they were queued, all passed in this one
        // call.
        ShareObject.manyOperations(objectQueries)
    }

    /**
     * Decides the collaborator's record for Collaborate. An existing Assigner or AssignerShare
     * record becomes AssignerCollaborate. Collaborate or AssignerCollaborate means nothing
     * changes, and the method returns null. Any other existing type becomes Collaborate. The
     * existing record is changed in place and returned for an update; with no record, a new
     * Collaborate record is built.
     */
    private fun IShareObject.collaborateTypeRelationObjectForModel(collaborator: String): ShareObject? {
        this.relationObjectOfCollaborator(collaborator)?.let {obj ->
            if (obj.type == "Assigner" || obj.type == "AssignerShare") {
                obj.type = "AssignerCollaborate"
            } else if (obj.type == "Collaborate" || obj.type == "AssignerCollaborate") {
                return null
            } else {
                obj.type = "Collaborate"
            }
            return obj
        } ?: return ShareObject(modelID(), modelType(), collaborator, "Collaborate")
    }

    /**
     * The Share counterpart of the Collaborate rules: Assigner or AssignerCollaborate becomes
     * AssignerShare, Share or AssignerShare returns null, any other existing type such as
     * Collaborate becomes Share, and with no record a new Share record is built.
     */
    private fun IShareObject.shareTypeRelationObjectForModel(collaborator: String): ShareObject? {
        this.relationObjectOfCollaborator(collaborator)?.let { obj ->
            if (obj.type == "Assigner" || obj.type == "AssignerCollaborate") {
                obj.type = "AssignerShare"
            } else if (obj.type == "Share" || obj.type == "AssignerShare") {
                return null
            } else {
                obj.type = "Share"
            }
            return obj
        } ?: return ShareObject(modelID(), modelType(), collaborator, "Share")
    }

    /**
     * Returns the first share record whose lowercaseEmail equals the given string exactly. The
     * comparison is case-sensitive, so the email must already be in the stored case to match.
     */
    private fun IShareObject.relationObjectOfCollaborator(collaborator: String): ShareObject? {
        return this.sharedObjects().firstOrNull { it.lowercaseEmail == collaborator }
    }

    /**
     * Builds an Insert of an Owner record for the current account; the email is null when there is
     * no current account.
     */
    private fun IShareObject.ownerObjectForModel(): Pair<ObjectController.OperationType, ShareObject> {
        return Pair(ObjectController.OperationType.Insert, ShareObject(modelID(), modelType(), Account.currentAccount()?.email, "Owner"))
    }
}
