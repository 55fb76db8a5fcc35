/*
 * Builds the flat row list for a goal's plan screen as an extension on GoalPlanViewModel, reading
 * the current values of its LiveData sources and storing the filtered milestones, tasks, tags,
 * progress, units, diary and notes in the view model's fields. If the goal or any required source
 * up to the note types has no value, it returns before posting anything, and it suspends once to
 * load the first Settings row. It first stamps each task and milestone with display parameters,
 * sort positions and units, runs the completeness calls and posts the goal. It then appends
 * milestone rows each followed by its tasks, a starting-date row, the goal's own tasks, journals
 * and notes, and posts the add-button flags and the rows last.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.wizard.calculateCompleteness
import com.dorsafen.goalswizard.wizard.calculateCompletenessMilestone
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.toStringFormat

internal suspend fun GoalPlanViewModel.buildDataCoroutine() {

    val currentGoal = goal ?: return

    // Milestones are the goals whose parentObjectId is the current goal's id.
    milestones = goalLiveData.value?.filter { it.parentObjectId == currentGoal.objectId } ?: return

    tasks = Task.filterNotShowTemplate(taskLiveData.value ?: return)
    tags = tagLiveData.value ?: return
    goalProgress = goalProgressLiveData.value ?: return
    units = unitLiveData.value ?: return

    if (milestones == null || tasks == null || tags == null || goalProgress == null || units == null) return

    val subs = subTasks.value ?: return
    // The one suspension point; with no Settings row the build stops here.
    this.settings = Settings.get().await().firstOrNull() ?: return

    val displayOptions = getDisplayOptionsLiveData().value ?: return
    val sorting = sortingInfoMyPlan.value ?: return
    goalDiary = journals.value?.filter { it.goalId == currentGoal.objectId } ?: return
    goalNotes = notes.value?.filter { it.goalId == currentGoal.objectId } ?: return

    val noteTypes = noteTypeLiveData.value ?: return
    // Unlike the other sources, a missing file list does not abort the build; it only leaves
    // journals and notes without attachments.
    val files = fileLiveData.value ?: ArrayList()

    // Detailed view is the default: it is false only when the compact-view option exists and its
    // selected item is the compact id. A missing option or an option with no selected item gives
    // true.
    val cardDetailedView =
        displayOptions.find { it.id == R.id.display_options_goal_plan_compact_view.toLong() }
            ?.run {
                val items = this.items.find { it.isSelected }
                if (items != null) {
                    items.id.toInt() != R.id.display_options_goal_plan_compact
                } else {
                    true
                }
            } ?: true

    // All five card parts are switched together by the same detailed-view flag.
    val params = if (cardDetailedView) {
        mapOf(
            "note" to true,
            "subs" to true,
            "tags" to true,
            "progress" to true,
            "repetition" to true
        )
    } else {
        mapOf(
            "note" to false,
            "subs" to false,
            "tags" to false,
            "progress" to false,
            "repetition" to false
        )
    }

    val sortInfo =
        sorting.find { it.type == "milestone" && it.modelId == currentGoal.objectId }

    // Each entry pairs a view type with the item it shows
    val dataSet = ArrayList<Pair<Int, Any>>()

    // The sort entry stores ids as a comma list, so with ids "7,3,9" milestone 3 gets index 1. An
    // id not in the list, or no sort entry, gives -1, which sorts ahead of listed ones.
    milestones?.forEach { milestone ->
        milestone.orderIndex = sortInfo?.ids?.split(",")?.indexOf(milestone.objectId.toString())?.toLong() ?: -1
    }

    // Each task gets the current goal here. Tasks under a milestone have it replaced by that
    // milestone when their rows are built below.
    tasks?.forEach { task ->
        task.cardViewParams = params
        task.subTasks = subs
        task.activitySubRoutines = tasks!!
        task.goal = currentGoal
        // Activity order is looked up by the task's own goalId, so direct tasks and each
        // milestone's tasks use separate sort entries.
        task.orderIndex =
            sorting.find { it.type == "activity" && it.modelId == task.goalId }?.ids?.split(",")?.indexOf(
                task.objectId.toString()
            )?.toLong() ?: -1
    }

    val progress = goalProgress?.filter { it.goalId == currentGoal.objectId }

    // allTasks holds the goal's direct tasks plus the tasks of every milestone, and it is what the
    // goal-level completeness call receives.
    val allTasks = ArrayList<Task>()
    tasks?.let { allTasks.addAll(it.filter { t -> t.goalId == currentGoal.objectId }) }
    tasks?.onEach { task ->
        task.initUnit(units.orEmpty())
    }

    milestones?.forEach { milestone ->
        milestone.showDetailedView = cardDetailedView
        tasks?.let { allTasks.addAll(it.filter { t -> t.goalId == milestone.objectId }) }
    }

    calculateCompleteness(currentGoal, milestones ?: ArrayList(), allTasks, progress ?: ArrayList())
    milestones?.forEach { milestone ->

        val allMTasks = ArrayList<Task>()
        tasks?.let { allMTasks.addAll(it.filter { t -> t.goalId == milestone.objectId }) }
        // The plan's milestones carry their activities (a rejected generated plan deletes them with the milestone).
        milestone.relatedActivities = allMTasks
        val progressMilestone =
            goalProgress?.filter { it.goalId == milestone.objectId } ?: ArrayList()

        val data = ArrayList<Goal>()
        // The Goal list passed here is a fresh empty list that is not read afterwards.
        calculateCompletenessMilestone(milestone, data, allMTasks, progressMilestone)
    }

    // Posted after the completeness calls, which receive the same goal object.
    goalsLiveData.postValue(goal)
    val selectedFilters = displayOptions.find { it.id.toInt() == R.id.display_options_goal_plan_display_completed }?.items

    // IDs of the selected items under the show-completed option. It is empty when the option is
    // missing, which hides both completed milestones and completed activities.
    val filterMilestoneIds =  if (displayOptions.find { it.id.toInt() == R.id.display_options_goal_plan_display_completed } != null) selectedFilters?.filter { it.isSelected }?.map { it.id.toInt() } ?: ArrayList() else ArrayList()

    // Completed milestones are dropped by their status text unless the completed-milestones item
    // is selected.
    val filterMilestone = if (!filterMilestoneIds.contains(R.id.display_options_goal_plan_completed_milestones)) milestones?.filter { it.status != "Completed" } ?: ArrayList() else milestones ?: ArrayList()

    val sortField =
        displayOptions.find { it.id.toInt() == R.id.display_options_goal_plan_group_sort }?.items
            ?.find { it.isSelected }
    val sortedFalseId = sortField?.id?.toInt()
    // No selection counts as the newest choice. In that case completed milestones come out with
    // the latest achieveDate first. Otherwise they are ordered earliest first.
    val isMilestoneDateAscending =
        sortedFalseId == null || sortedFalseId == R.id.display_options_goal_plan_newest
    val isMilestoneCustomOrder = sortedFalseId == R.id.display_options_goal_plan_custom

    val milestonesNonCompleted = filterMilestone.filter { it.achieveDate == null }
    val milestonesCompleted = filterMilestone.filter { it.achieveDate != null }

    val milestonesSorted = if (isMilestoneDateAscending) milestonesCompleted.sortedByDescending { it.achieveDate } else milestonesCompleted.sortedBy { it.achieveDate }

    // Both date choices put milestones without an achieveDate first. The custom choice instead
    // sorts the whole milestones list by orderIndex.
    val milestonesToDisplay = if (!isMilestoneCustomOrder && !isMilestoneDateAscending) milestonesNonCompleted + milestonesSorted
    else if (!isMilestoneCustomOrder && isMilestoneDateAscending)
        milestonesNonCompleted + milestonesSorted
    else
        milestones?.sortedBy { it.orderIndex } ?: ArrayList()


    // A milestone resolves its own unit when its unitId is nonzero and differs from the goal's, or
    // when its unitString differs from the goal's. In every other case it shares the goal's
    // unitObject.
    milestonesToDisplay.forEach { milestone ->

        if(milestone.unitId != 0L && milestone.unitId != goal?.unitId) {
            milestone.initUnit(units.orEmpty())
        } else if(!milestone.unitString.isNullOrEmpty()) {
            if(milestone.unitString != goal?.unitString){
                milestone.initUnit(units.orEmpty())
            } else {
                milestone.unitObject = goal?.unitObject
            }
        } else
            milestone.unitObject = goal?.unitObject

        milestone.parentGoal = goal
        dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_MILESTONE, milestone))

        // The task list is re-sorted on every milestone pass. Custom order uses orderIndex, newest
        // or no selection uses descending objectId, and any other choice uses ascending objectId.
        val currentTasks = if (isMilestoneCustomOrder) {
            tasks?.sortedBy { it.orderIndex }
        } else if (isMilestoneDateAscending) {
            tasks?.sortedByDescending { it.objectId }
        } else {
            tasks?.sortedBy { it.objectId }
        }


        val tf = if (!filterMilestoneIds.contains(R.id.display_options_goal_plan_completed_activities)) currentTasks?.filter { !it.isCompleted } else currentTasks

        tf?.filter { it.goalId == milestone.objectId }?.forEach { task ->
            try {
                task.goal = milestone
                // Tag names are joined with the default ", " separator. A null tag name throws
                // inside the try, which only logs, so the row is still added with its previous
                // tagsDisplayValue.
                task.tagsDisplayValue = tags?.filter { tag ->
                    task.tagIds.contains(
                        tag.objectId
                    )
                }
                    ?.joinToString {
                        it.name!!
                    }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_MILESTONE_CHILD_TASK, task))
        }

    }

    // The view type is the literal 4. It carries the formatted starting date, or an empty Any when
    // the goal has no starting date.
    dataSet.add(
        Pair(
            4,
            goal?.startingDate?.toStringFormat("MMM d, yyyy") ?: Any()
        )
    )

    // Direct tasks keep their list order unless custom order is chosen.
    var currentEvents = tasks?.filter { it.goalId == goal?.objectId } ?: ArrayList()
    if (isMilestoneCustomOrder) currentEvents = currentEvents.sortedBy { it.orderIndex }
    val tf = if (!filterMilestoneIds.contains(R.id.display_options_goal_plan_completed_activities)) currentEvents.filter { !it.isCompleted }.toMutableList() else currentEvents

    if (tf.isNotEmpty())
        // The group header appears only when at least one direct task is visible. If goal is null
        // here, the build returns without posting the rows or the flags.
        dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_GOAL_GROUP_NAME, goal ?: return))

    tf.forEach { task ->
        try {
            task.tagsDisplayValue = (tags?.filter { tag ->
                task.tagIds.contains(tag.objectId)
            } ?: ArrayList())
                .joinToString {
                    it.name!!
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_TASK, task))
    }

    if (goalDiary.isNotEmpty()) {
        dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_GOAL_GROUP_NAME, goalDiary.first()))
        // Attachment lists are cleared before refilling, so repeated builds do not duplicate files
        // on the same diary.
        goalDiary.forEach { diary ->
            diary.image.clear()
            diary.imageFile.clear()
            diary.audioList.clear()
            files.forEach { file ->
                if (file.modelType == "journal" && file.modelId == diary.objectId) {
                    try {
                        if (file.fileType != "audio") {
                            // imageFile is only added after toBitmap succeeds, which keeps image
                            // and imageFile aligned when a decode fails.
                            diary.image.add(file.toBitmap())
                            diary.imageFile.add(file)
                        } else {
                            diary.audioList.add(file)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_JOURNAL, diary))
        }

    }

    if (goalNotes.isNotEmpty()) {
        dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_GOAL_GROUP_NAME, goalNotes.first()))
        goalNotes.forEach { notes ->
            notes.audioList.clear()
            notes.imageList.clear()
            // noteType is null when no note type matches noteTypeId.
            notes.noteType = noteTypes.find {
                it.objectId == notes.noteTypeId
            }
            files.forEach {
                if (it.modelType == "note" && it.modelId == notes.objectId && it.fileType == "audio") {
                    notes.audioList.add(it)
                } else if (it.modelType == "note" && it.modelId == notes.objectId && it.fileType != "audio") {
                    notes.imageList.add(it)
                }

            }

            dataSet.add(Pair(GoalPlanAdapter.VIEW_TYPE_NOTE, notes))
        }
    }

    if (goal?.isReadOnly == true) {
        showAddContainer.postValue(false)
    } else {
        // tf is the filtered direct-task list, so a goal whose direct tasks are all completed and
        // hidden still shows the add-activities prompt.
        showAddContainer.postValue(milestones?.isEmpty() == true || tf.isEmpty())
        showAddMilestone.postValue(milestones?.isEmpty() == true)
        showAddActivities.postValue(tf.isEmpty())
    }

    // Posted last, after every row has been built; postValue lets this run off the main thread.
    dataSetLiveData.postValue(dataSet)
}
