package com.dorsafen.goalswizard.ui.main.today

import android.graphics.Color
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.wizard.isToday
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.rescheduleThisWeekOccurrencesOfWeeklyRecurringActivities
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal suspend fun TodayViewModel.buildDataSet() {
    // If any source has not loaded yet, nothing is published and the previous data set stays on
    // screen.
    val tasks = taskDataSetLiveData.value ?: return
    val occurrences = occurrenceLiveData.value ?: return
    val displayOptions = displayOptionsLiveData.value ?: return
    val cardOptions = cardOptionsLiveData.value ?: return
    val today = targetDateLiveData.value ?: return
    val tags = filterByTagLiveData.value ?: return

    // Units are attached to every task before filtering, so every card can show its unit.
    val units = com.dorsafen.goalswizard.wizard.database.models.Unit.get().await()
    tasks.forEach {
        it.initUnit(units)
    }
    // This check comes after units are attached, so tasks keep their units even when the build
    // stops here.
    if (sortingInfoTodayLive.value == null) return

    // Only the "task" and "taskOccurrence" timekeeper types are refreshed. Any other value skips
    // this step.
    if (PrefManager.timekeeperType == "task") {
        updateTimeKeeperTask(tasks)
    } else if (PrefManager.timekeeperType == "taskOccurrence") {
        updateTimeKeeperTaskOccurrence(occurrences)
    }

    val bIsToday = isToday(today)
    // Missed activities older than four days are not shown as recently missed
    val fourDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -4) }.time
    val bIncludeRecentlyMissed = displayOptions.firstOrNull {
        // Recently missed activities are included only if some item in the include-missed group is
        // selected. A missing group counts as off.
        it.groupType == R.id.display_options_today_group_include_missed
    }?.items?.any { m -> m.isSelected } == true

    val events = CalendarEvent.get().await() as MutableList<CalendarEvent>
    val eventsLocal = hideGoogleEvents(tasks, events)
    val actualTasks = filterByTag(tags, eventsLocal)

    // Comparing "yyyy/MM/dd" strings matches the calendar day and ignores the time. Entries at
    // 08:00 and 21:00 on one day give the same string. Locale.US keeps the digits ASCII.
    val format = SimpleDateFormat("yyyy/MM/dd", Locale.US)
    val todayStr = format.format(today)
    // Only non-recurring tasks with a date are kept here. Recurring tasks appear through their
    // occurrences instead.
    val todoTasks = actualTasks.filter { task ->
        if (!task.isRecurring()) {
            task.date?.let {
                val taskDate = format.format(it)
                (taskDate == todayStr) ||
                        task.isOnDate(today) ||
                        (bIncludeRecentlyMissed &&
                                bIsToday &&
                                !task.isCompleted() &&
                                it.before(today) &&
                                it.after(fourDaysAgo))
            } ?: false
        } else false
    }
    // Recurring tasks are never in this list, because the filter above returns false for them.
    this.todoTasks = todoTasks

    val tmpTasks: MutableList<Task> = mutableListOf()
    actualTasks.forEach {

        // Occurrence lists are rebuilt on every pass, so they are cleared first to keep entries
        // from piling up across builds.
        it.occurrences.clear()
        if (it.isRecurring()) {
            tmpTasks.add(it)
        }
    }

    val tmpDailyRoutines: MutableList<Task> = mutableListOf()
    actualTasks.forEach {
        it.occurrences.clear()
        it.isRecurring()
        if (it.isDailyRoutine()) {
            tmpDailyRoutines.add(it)
        }
    }

    val tmpOccurrences: MutableList<TaskOccurrence> = mutableListOf()
    val tmpSubroutineOccurrences: MutableList<TaskOccurrence> = mutableListOf()

    // Weekly rescheduling runs and each change is saved, one at a time, before occurrences are
    // listed, so the list below reflects the moved dates.
    val updatedOccurrences = tmpTasks.rescheduleThisWeekOccurrencesOfWeeklyRecurringActivities(
        occurrences = occurrences
    )
    updatedOccurrences.forEach {
        it.save().await()
    }
    tmpTasks.occurrencesWithRecurringActivities(
        occurrences, today
    ).filter { it.status != "Rescheduled" }.forEach {
        // Subroutine occurrences are set aside before the Skipped check, so skipped ones still
        // count toward their daily routine below.
        if (it.task?.isSubRoutine() == true) {
            tmpSubroutineOccurrences.add(it)
            return@forEach
        }
        if (it.status != "Skipped") {
            tmpOccurrences.add(it)
        }
    }

    // This list excludes subroutine and skipped occurrences.
    taskOccurrences = tmpOccurrences

    // The position in the first sorting entry's id list becomes the order index, and -1 means not
    // listed or no sorting entry. With ids ["7", "3"], task 3 gets 1 and task 5 gets -1.
    todoTasks.forEach { task ->
        val index = sortingInfoFiltered.firstOrNull()?.ids
            ?.indexOf(task.objectId.toString())?.toLong() ?: -1L
        task.orderIndex = index
    }
    // Occurrences are looked up by their task's id, so every occurrence of one task gets the same
    // order index.
    tmpOccurrences.forEach { occurrence ->
        val index =
            sortingInfoFiltered.firstOrNull()?.ids
                ?.indexOf(occurrence.task?.objectId.toString())?.toLong() ?: -1L
        occurrence.orderIndex = index
    }
    tmpDailyRoutines.forEach { dailyTask ->
        val index =
            sortingInfoFiltered.firstOrNull()?.ids
                ?.indexOf(dailyTask.objectId.toString())?.toLong() ?: -1L
        dailyTask.orderIndex = index
    }

    // Sub-task relations are set up only for the occurrences that will be displayed.
    setupRelationsOfSubTasks(tmpOccurrences)

    // Choosing compact view calls itemClick on every selected include-option, and detailed view
    // calls it on every unselected one. Any other item sets the view pair to compact if some
    // include-option is off, and to detailed if all are on.
    menuCardOptionsManager.setItemDidClick { item: MenuItem ->
        when (item.id) {
            R.id.today_display_options_group_display_activities_item_compact_view.toLong() -> {
                cardOptions.find { it.groupType == R.id.today_display_options_include_activity_options }?.let {
                    it.items?.forEach { i ->
                        if (i.isSelected) {
                            menuCardOptionsManager.itemClick(i)
                        }
                    }
                }
            }

            R.id.today_display_options_group_display_activities_item_detailed_view.toLong() -> {
                cardOptions.find { it.groupType == R.id.today_display_options_include_activity_options }?.let {
                    it.items?.forEach { i ->
                        if (!i.isSelected) {
                            menuCardOptionsManager.itemClick(i)
                        }
                    }
                }
            }

            else -> {

                val includeActivityOptionGroup =
                    cardOptions.find { it.groupType == R.id.today_display_options_include_activity_options }
                val bUnSelected = includeActivityOptionGroup?.items?.any { !it.isSelected } == true
                if (bUnSelected) {
                    cardOptions.find { it.groupType == R.id.today_display_options_display_activities }
                        ?.let { grp ->
                            grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_compact_view.toLong() }?.let { mi ->
                                mi.isSelected = true
                            }
                            grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_detailed_view.toLong() }?.let { mi ->
                                mi.isSelected = false
                            }
                        }
                    return@setItemDidClick
                }

                cardOptions.find { it.groupType == R.id.today_display_options_display_activities }
                    ?.let { grp ->
                        grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_compact_view.toLong() }?.let { mi ->
                            mi.isSelected = false
                        }
                        grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_detailed_view.toLong() }?.let { mi ->
                            mi.isSelected = true
                        }
                    }
            }
        }
    }
    // Every detail defaults to shown, so a missing include-options group or item leaves that part
    // of the card visible.
    val map: MutableMap<String, Boolean> = mutableMapOf(
        "note" to true,
        "subs" to true,
        "tags" to true,
        "progress" to true,
        "repetition" to true
    )

    val cardOptionsMap =
        cardOptions.find { it.groupType == R.id.today_display_options_include_activity_options }
    cardOptionsMap?.items?.forEach {
        // Menu item ids are stored as Long and compared as Int resource ids.
        when (it.id.toInt()) {
            R.id.today_display_options_include_activity_option_note -> {
                map["note"] = it.isSelected
            }

            R.id.today_display_options_include_activity_option_subtask -> {
                map["subs"] = it.isSelected
            }

            R.id.today_display_options_include_activity_option_tags -> {
                map["tags"] = it.isSelected
            }

            R.id.today_display_options_include_activity_option_progress -> {
                map["progress"] = it.isSelected
            }

            R.id.today_display_options_include_activity_option_repetition -> {
                map["repetition"] = it.isSelected
            }
        }
    }

    var completedActivities: MutableList<DataModel> = mutableListOf()
    var missedActivities: MutableList<DataModel> = mutableListOf()
    var otherActivities: MutableList<DataModel> = mutableListOf()

    todoTasks.forEach { task ->
        task.setCardViewParams(map)
        // Completed takes precedence over missed. Missed applies only when the target date is
        // today and the task is not read-only.
        if (task.status == "Completed") {
            completedActivities.add(task)
        } else if (bIsToday && task.isMissedToDo() && !task.isReadOnly()) {
            missedActivities.add(task)
        } else {
            otherActivities.add(task)
        }
    }
    tmpOccurrences.forEach { toc ->
        toc.setCardViewParams(map)
        toc.task?.setCardViewParams(map)
        if (toc.isCompleted()) {
            completedActivities.add(toc)
        } else if (bIsToday && toc.isMissed() && toc.task?.isReadOnly() == false) {
            missedActivities.add(toc)
        } else {
            otherActivities.add(toc)
        }
    }

    // A daily routine is shown only when at least one subroutine occurrence points to it through
    // dailyRoutineId and the routine is not skipped. It is never put in the missed section.
    tmpDailyRoutines.forEach { dt ->
        val lstOcc =
            tmpSubroutineOccurrences.filter { it.task?.dailyRoutineId == dt.objectId }

        dt.occurrences.clear()
        dt.occurrences.addAll(lstOcc)

        if (dt.occurrences.size > 1) {
            // Sorting is skipped for zero or one element.
            dt.occurrences.sortWith(taskOccurrenceSortBy())
        }

        if (dt.occurrences.size > 0) {
            if (dt.isSkipped() == false) {
                dt.setCardViewParams(map)
                if (dt.isCompleted()) {
                    completedActivities.add(dt)
                } else {
                    otherActivities.add(dt)
                }
            }
        }
    }

    // One flag picks between the priority-order comparators and the default comparators for every
    // grouping below.
    val blnIsPriorityOrderStyle: Boolean = isCustomSortingEnabled(displayOptions)

    displayOptions.firstOrNull { it.groupType == R.id.display_options_today_group_by }?.let {
        var selectedId: Long? = it.items.find { item -> item.isSelected }?.id
        // When nothing in the group-by list is selected, no grouping is used. If that item is
        // absent as well, no branch matches and nothing is published.
        if (selectedId == null) {
            selectedId =
                it.items.find { item ->
                    item.id.toInt() == R.id.display_options_today_group_sort_item_no_grouping
                }?.id
        }

        val groupNoGrouping = GroupAdapter.Group(true)

        val groupDateCompleted = GroupAdapter.Group(
            true, R.drawable.ic_section_done, app.getString(R.string.done), 0, false, true, true
        )

        val groupDateOthers = GroupAdapter.Group(
            true, R.drawable.ic_section_date, app.getString(R.string.other_activities), 0, false, true, true
        )

        val groupDateMissed = GroupAdapter.Group(
            true,
            R.drawable.ic_section_missed,
            app.getString(R.string.recently_missed_activities),
            Color.RED,
            false,
            true,
            true
        )

        // Completed activities are sorted once here and shared by every grouping mode.
        if (completedActivities.size > 1) {
            completedActivities.sortWith(completedSortBy(blnIsPriorityOrderStyle))
        }

        when (selectedId?.toInt()) {
            R.id.display_options_today_group_sort_item_no_grouping -> {

                if (blnIsPriorityOrderStyle) {
                    if (otherActivities.size > 1) {
                        otherActivities.sortWith(noGroupingSortBy2())
                    }
                } else {
                    if (otherActivities.size > 1) {
                        otherActivities.sortWith(noGroupingSortBy3())
                    }
                }

                // LinkedHashMap insertion order fixes the section order: other, then missed, then
                // done. Empty sections are left out.
                val rtnDataSet: LinkedHashMap<GroupAdapter.Group, MutableList<DataModel>> = LinkedHashMap()
                if (otherActivities.size > 0) {
                    rtnDataSet[groupNoGrouping] = otherActivities
                }
                if (missedActivities.size > 0) {
                    rtnDataSet[groupDateMissed] = missedActivities
                }
                if (completedActivities.size > 0) {
                    rtnDataSet[groupDateCompleted] = completedActivities
                }

                dataSetLiveData.value = rtnDataSet
            }

            R.id.display_options_today_group_sort_item_day_parts -> {

                val rtnDataSet: LinkedHashMap<GroupAdapter.Group, MutableList<DataModel>> = LinkedHashMap()
                if (otherActivities.size > 0) {
                    // Day-part sections are inserted first, so they come before missed and done.
                    dayPartSortingSection(
                        otherActivities,
                        rtnDataSet,
                        today,
                        blnIsPriorityOrderStyle
                    )
                }
                if (missedActivities.size > 0) {
                    rtnDataSet[groupDateMissed] = missedActivities
                }

                if (completedActivities.size > 0) {
                    rtnDataSet[groupDateCompleted] = completedActivities
                }
                dataSetLiveData.value = rtnDataSet
            }

            R.id.display_options_today_group_sort_item_goal -> {

                // Anything that is neither a Task nor a TaskOccurrence falls out of both the
                // no-goal and the with-goal lists.
                val noGoalActivities =
                    otherActivities.filter {
                        when (it) {
                            is Task -> it.goal == null
                            is TaskOccurrence -> it.task?.goal == null
                            else -> false
                        }
                    }.toMutableList()
                if (noGoalActivities.size > 1) {
                    noGoalActivities.sortWith(goalSortBy4())
                }
                otherActivities =
                    otherActivities.filter {
                        when (it) {
                            is Task -> it.goal != null
                            is TaskOccurrence -> it.task?.goal != null
                            else -> false
                        }
                    }.toMutableList()
                if (otherActivities.size > 1) {
                    otherActivities.sortWith(goalSortBy5())
                }

                // mutableMapOf keeps insertion order, so goal sections follow their first
                // appearance in the sorted list.
                val groups1: MutableMap<Goal?, MutableList<DataModel>> = mutableMapOf()

                for (entry in otherActivities) {
                    val g: Goal? = when (entry) {
                        is Task -> entry.goal
                        is TaskOccurrence -> entry.task!!.goal
                        else -> null
                    }
                    groups1.getOrPut(g) { mutableListOf() }.add(entry)
                }

                val groups2: MutableMap<GroupAdapter.Group, MutableList<DataModel>> = mutableMapOf()

                for (entry in groups1) {

                    val group = GroupAdapter.Group(true, R.drawable.ic_section_goal, entry.key?.name)

                    groups2[group] = entry.value
                }

                // associate keeps the entry order while each goal section is re-sorted on its own.
                val groups3: MutableMap<GroupAdapter.Group, List<DataModel>> = groups2.entries.associate {
                    if (blnIsPriorityOrderStyle) {
                        it.key to it.value.sortedWith(goalGroupSortBy1())
                    } else {
                        it.key to it.value.sortedWith(goalGroupSortByDescending1())
                    }
                }.toMutableMap()

                // No-goal activities get the "Other activities" header only when goal sections
                // exist. Otherwise they form a section without a header.
                if (noGoalActivities.isNotEmpty()) {
                    if (otherActivities.isNotEmpty()) {
                        groups3[groupDateOthers] = noGoalActivities
                    } else {
                        groups3[GroupAdapter.Group(false)] = noGoalActivities
                    }
                }

                if (missedActivities.size > 0) {
                    groups3[groupDateMissed] = missedActivities
                }

                if (completedActivities.size > 0) {
                    groups3[groupDateCompleted] = completedActivities
                }

                dataSetLiveData.value = groups3
            }

            R.id.display_options_today_group_sort_item_priority -> {

                val normalPriorityActivities =
                    otherActivities.filter {
                        // Normal priority means neither Highest nor High.
                        when (it) {
                            is Task -> (it.priorityLevel != PriorityType.Highest && it.priorityLevel != PriorityType.High)
                            is TaskOccurrence -> (it.task!!.priorityLevel != PriorityType.Highest && it.task!!.priorityLevel != PriorityType.High)
                            else -> false
                        }
                    }.toMutableList()
                if (normalPriorityActivities.size > 1) {
                    normalPriorityActivities.sortWith(prioritySortBy8())
                }

                val highPriorityActivities =
                    otherActivities.filter {
                        when (it) {
                            is Task -> it.priorityLevel == PriorityType.High
                            is TaskOccurrence -> it.task!!.priorityLevel == PriorityType.High
                            else -> false
                        }
                    }.toMutableList()

                if (blnIsPriorityOrderStyle) {
                    if (highPriorityActivities.size > 1) {
                        highPriorityActivities.sortWith(prioritySortBy9())
                    }
                } else {
                    if (highPriorityActivities.size > 1) {
                        highPriorityActivities.sortWith(prioritySortByDescending1())
                    }
                }

                val highestPriorityActivities =
                    otherActivities.filter {
                        when (it) {
                            is Task -> it.priorityLevel == PriorityType.Highest
                            is TaskOccurrence -> it.task!!.priorityLevel == PriorityType.Highest
                            else -> false
                        }
                    }.toMutableList()

                if (blnIsPriorityOrderStyle) {
                    if (highestPriorityActivities.size > 1) {
                        highestPriorityActivities.sortWith(prioritySortBy10())
                    }
                } else {
                    if (highestPriorityActivities.size > 1) {
                        highestPriorityActivities.sortWith(prioritySortByDescending2())
                    }
                }

                // Sections are ordered highest, high, other, missed, then done.
                val rtnDataSet: LinkedHashMap<GroupAdapter.Group, MutableList<DataModel>> = LinkedHashMap()

                if (highestPriorityActivities.isNotEmpty()) {
                    rtnDataSet[GroupAdapter.Group(
                        true,
                        R.drawable.ic_section_date,
                        app.getString(R.string.highest_priority)
                    )] =
                        highestPriorityActivities
                }
                if (highPriorityActivities.isNotEmpty()) {
                    rtnDataSet[GroupAdapter.Group(
                        true,
                        R.drawable.ic_section_date,
                        app.getString(R.string.high_priority)
                    )] =
                        highPriorityActivities
                }
                if (normalPriorityActivities.isNotEmpty()) {
                    // Only the highest bucket decides whether normal activities get the "Other
                    // activities" header. If only high-priority activities exist, normal ones go
                    // in a section without a header.
                    if (highestPriorityActivities.isNotEmpty()) {
                        rtnDataSet[groupDateOthers] = normalPriorityActivities
                    } else {
                        rtnDataSet[GroupAdapter.Group(false)] = normalPriorityActivities
                    }
                }

                if (missedActivities.size > 0) {
                    rtnDataSet[groupDateMissed] = missedActivities
                }

                if (completedActivities.size > 0) {
                    rtnDataSet[groupDateCompleted] = completedActivities
                }

                dataSetLiveData.value = rtnDataSet
            }

            R.id.display_options_today_group_sort_item_tag -> {

                val noTagActivities =
                    otherActivities.filter {
                        when (it) {
                            is Task -> it.tagsDisplayValue.isNullOrBlank()
                            is TaskOccurrence -> it.task!!.tagsDisplayValue.isNullOrBlank()
                            else -> false
                        }
                    }.toMutableList()
                if (noTagActivities.size > 1) {
                    noTagActivities.sortWith(tagSortBy6())
                }

                otherActivities = otherActivities.filter {
                    when (it) {
                        is Task -> !it.tagsDisplayValue.isNullOrBlank()
                        is TaskOccurrence -> !it.task!!.tagsDisplayValue.isNullOrBlank()
                        else -> false
                    }
                }.toMutableList()
                if (otherActivities.size > 1) {
                    otherActivities.sortWith(tagSortBy7())
                }

                // Grouping is by the whole tag display text, so activities share a section only
                // when their combined tag text is identical.
                val groups1: MutableMap<String?, MutableList<DataModel>> = mutableMapOf()

                for (entry in otherActivities) {
                    val g: String? = when (entry) {
                        is Task -> entry.tagsDisplayValue
                        is TaskOccurrence -> entry.task!!.tagsDisplayValue
                        else -> ""
                    }
                    groups1.getOrPut(g) { mutableListOf() }.add(entry)
                }

                val groups2: MutableMap<GroupAdapter.Group, MutableList<DataModel>> = mutableMapOf()

                for (entry in groups1) {

                    val group = GroupAdapter.Group(true, R.drawable.ic_section_tag, entry.key)

                    groups2[group] = entry.value
                }

                val groups3: MutableMap<GroupAdapter.Group, List<DataModel>> = groups2.entries.associate {
                    if (blnIsPriorityOrderStyle) {
                        it.key to it.value.sortedWith(tagGroupSortBy1())
                    } else {
                        it.key to it.value.sortedWith(
                            tagGroupSortByDescending1(
                                blnIsPriorityOrderStyle
                            )
                        )
                    }
                }.toMutableMap()

                // Untagged activities get the "Other activities" header only when tagged sections
                // exist. Otherwise they form a section without a header.
                if (noTagActivities.isNotEmpty()) {
                    if (otherActivities.isNotEmpty()) {
                        groups3[groupDateOthers] = noTagActivities
                    } else {
                        groups3[GroupAdapter.Group(false)] = noTagActivities
                    }
                }

                if (missedActivities.size > 0) {
                    groups3[groupDateMissed] = missedActivities
                }

                if (completedActivities.size > 0) {
                    groups3[groupDateCompleted] = completedActivities
                }

                dataSetLiveData.value = groups3
            }

        }
    }
    // This runs after publishing, even when no grouping branch matched.
    saveSortingForWidgetOrder()

    // Performance figures are recalculated on every build.
    dailyPerformancePercent()
    dailyPerformancePoints()
}
