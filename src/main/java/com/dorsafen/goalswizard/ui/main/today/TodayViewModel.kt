/*
 * Builds everything the Today screen shows for one chosen date: a sectioned list of activities,
 * the title, subtitle and tab state, a daily performance ratio and a points total. Data flows in
 * two stages. taskDataSetLiveData merges the task-related tables and attaches relations to every
 * task. dataSetLiveData then merges that with occurrences, the option menus, the target date and
 * the saved drag order, and rebuilds the sections in buildDataSetWork. Each rebuild then stores
 * the widget order and recomputes performance and points, while the other public methods prepare
 * menus, save or delete items, take calendar tasks through setCalendarTask and report counts.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.app.Application
import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.dorsafen.goalswizard.ApplicationUtil
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.MenuItem
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.dialogs.CongratulationDialogFragment
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.extensions.addDays
import com.dorsafen.goalswizard.extensions.addMonths
import com.dorsafen.goalswizard.extensions.isAfternoon
import com.dorsafen.goalswizard.extensions.isEvening
import com.dorsafen.goalswizard.extensions.isMorning
import com.dorsafen.goalswizard.extensions.toCalendar
import com.dorsafen.goalswizard.manager.PrefManager
import com.dorsafen.goalswizard.ui.calendarEventIsChanged
import com.dorsafen.goalswizard.ui.localTaskIsNotChanged
import com.dorsafen.goalswizard.ui.playCompleteAudio
import com.dorsafen.goalswizard.ui.setTextAppearance
import com.dorsafen.goalswizard.ui.showTarget
import com.dorsafen.goalswizard.ui.main.GroupAdapter
import com.dorsafen.goalswizard.ui.main.googleplay.GooglePlay
import com.dorsafen.goalswizard.ui.tooltips.SubItemTooltipDialogFragment
import com.dorsafen.goalswizard.wizard.AccountSettingsManager
import com.dorsafen.goalswizard.wizard.DAL
import com.dorsafen.goalswizard.wizard.isFuture
import com.dorsafen.goalswizard.wizard.isToday
import com.dorsafen.goalswizard.wizard.isYesterday
import com.dorsafen.goalswizard.wizard.occurrencesWithRecurringActivities
import com.dorsafen.goalswizard.wizard.rescheduleThisWeekOccurrencesOfWeeklyRecurringActivities
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import com.dorsafen.goalswizard.wizard.database.calendarEvent.CalendarEvent
import com.dorsafen.goalswizard.wizard.database.models.Accomplishments
import com.dorsafen.goalswizard.wizard.database.models.Account
import com.dorsafen.goalswizard.wizard.database.models.ActivityType
import com.dorsafen.goalswizard.wizard.database.models.DataModel
import com.dorsafen.goalswizard.wizard.database.models.Diary
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.PriorityType
import com.dorsafen.goalswizard.wizard.database.models.Settings
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.SortingInfo
import com.dorsafen.goalswizard.wizard.database.models.SubTasks
import com.dorsafen.goalswizard.wizard.database.models.Tag
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.TaskOccurrence
import com.dorsafen.goalswizard.wizard.database.models.TaskType
import com.dorsafen.goalswizard.wizard.extensions.currentAccount
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TodayViewModel(internal val app: Application) : AndroidViewModel(app) {
    /**
     * Non-recurring to-dos chosen for the target date by the latest build; stays null until a
     * build gets past all of its early returns.
     */
    internal var todoTasks: List<Task>? = null
    /**
     * Occurrences of recurring tasks on the target date from the latest build, without
     * Rescheduled, Skipped or sub-routine occurrences.
     */
    internal var taskOccurrences: List<TaskOccurrence>? = null

    /**
     * dailyPerformancePoints uses this to tell the first calculation apart: the analytics value is
     * sent only when the points change after the first call.
     */
    private var pointsCalculated = false
    /**
     * Last points total published to pointsInfoLiveData; it starts at 0, so a first total of 0 is
     * never emitted.
     */
    private var dailyPoints = 0
    private var saveImportedGoogleCalendarEventsInProgress = false
    val displayOptionsLiveData: MutableLiveData<List<MenuItem>>
    /**
     * Picks the display-options menu resource on ApplicationUtil.isGoalsWizard; its menuLiveData
     * becomes displayOptionsLiveData in init.
     */
    val menuManager =
        if (ApplicationUtil.isGoalsWizard) MenuManager(app, R.menu.display_options_today_gw) else MenuManager(app, R.menu.display_options_today)
    /**
     * Menu behind the card option items; its live list becomes cardOptionsLiveData, and
     * buildDataSetWork registers its click handler again on every build.
     */
    val menuCardOptionsManager = MenuManager(app, R.menu.popup_activity_card_options_today)
    val cardOptionsLiveData: MutableLiveData<List<MenuItem>>
    /**
     * Tag filter menu; noteTagBuildData fills its filter section with one item per tag, and
     * filterByTag reads the selections.
     */
    val menuTagsManager = MenuManager(app, R.menu.popup_today_tags)
    val filterByTagLiveData: MutableLiveData<List<MenuItem>>
    val titleLiveData: LiveData<String>
    /**
     * Created once and reused by showMotivationBanner for every congratulation.
     */
    private val congratulationDialogFragment = CongratulationDialogFragment.newInstance()
    /**
     * Both fonts are loaded once for the subtitle spans; the !! throws during construction if a
     * font cannot be loaded.
     */
    private val fontSFProTextSemiBold = ResourcesCompat.getFont(app, R.font.sf_pro_text_semi_bold)!!
    private val fontSFProTextRegular = ResourcesCompat.getFont(app, R.font.sf_pro_text_regular)!!
    val subtitleLiveData: LiveData<CharSequence>
    internal val sortingInfoTodayLive = SortingInfo.live
    /**
     * Only the SortingInfo rows named Today with type activity, refreshed whenever
     * sortingInfoTodayLive emits; the first row's comma-separated ids fix orderIndex for custom
     * sorting.
     */
    internal var sortingInfoFiltered: List<SortingInfo> = mutableListOf()
    private val settingsLiveData = Settings.live
    private val taskLiveData = Task.live
    internal val occurrenceLiveData = TaskOccurrence.live
    private val goalLiveData = Goal.live
    internal val tagLiveData = Tag.live
    private val fileLiveData = File.live
    private val subTasksLiveData = SubTasks.live
    private val shareObjectLiveData = ShareObject.live
    private val habitTypesLiveData = TaskType.live
    private val diaryLiveData = Diary.live
    /**
     * First stage: the non-template tasks with their relations attached, published by
     * buildTasksWithRelations once every task-related source has a value.
     */
    internal val taskDataSetLiveData = MediatorLiveData<List<Task>>()
    /**
     * Second stage: section group mapped to its items, rebuilt by buildDataSetWork; the map's
     * iteration order is the on-screen section order and also the widget order saved after each
     * build.
     */
    val dataSetLiveData = MediatorLiveData<Map<*, List<Any>>>()
    /**
     * Midnight of the shown date; every change rebuilds the data set and recomputes title,
     * subtitle and tab state.
     */
    val targetDateLiveData = MutableLiveData<Date>()
    /**
     * fact divided by plan from dailyPerformancePercent, or 0 when nothing is planned.
     */
    val dailyPerformanceLiveData = MutableLiveData<Float>()
    val pointsInfoLiveData = MutableLiveData<Int>()
    /**
     * Receives the new points total whenever it changes after the first calculation.
     */
    val sendFirebaseAnalytics = MutableLiveData<Int>()
    /**
     * True when a tag filter or an event-type filter is in effect, as computed by checkFiltered.
     */
    val isFilteredLiveData = MutableLiveData<Boolean>()
    val isRoutineContainerLiveData: LiveData<TodayTabState>
    /**
     * Calendar tasks last handed to setCalendarTask; on every build hideGoogleEvents matches them
     * against stored calendar events and local tasks.
     */
    private val googleEventList = mutableListOf<Task>()
    // The Free-plan counts (todoCount, recurringCount) read the task set: it stays loaded while this view model lives, whichever tab shows.
    private val keepTaskDataSetLoaded = Observer<List<Task>> { }

    /**
     * Pairs with the observeForever call in init; without the removal the mediator would keep
     * observing its sources after this view model is cleared.
     */
    override fun onCleared() = taskDataSetLiveData.removeObserver(keepTaskDataSetLoaded)

    /**
     * The date is set before the second-stage sources are added, so the first build already has a
     * target date. The forever observer keeps the first stage active, so its sources deliver
     * values even while no screen observes it.
     */
    init {
        displayOptionsLiveData = menuManager.menuLiveData
        cardOptionsLiveData = menuCardOptionsManager.menuLiveData
        filterByTagLiveData = menuTagsManager.menuLiveData

        // removeTime drops the time of day, e.g. 14:30 becomes 00:00 of the same day, so the
        // exact-millisecond comparisons below can match today's midnight.
        targetDateLiveData.value = removeTime(Date())

        initTaskDataSet()
        taskDataSetLiveData.observeForever(keepTaskDataSetLoaded)
        initDataSet()

        // Matches the date's milliseconds exactly against today's midnight and one day on either
        // side; e.g. tomorrow's midnight equals today plus 86,400,000 ms and reads as the tomorrow
        // string. Any other date shows its full weekday name from the EEEE pattern.
        titleLiveData = Transformations.map(targetDateLiveData) { date ->
            val millis1Day = TimeUnit.DAYS.toMillis(1)
            val today = removeTime(Date())!!.time

            when (date.time) {
                today -> app.getString(R.string.today)
                today + millis1Day -> app.getString(R.string.tomorrow)
                today - millis1Day -> app.getString(R.string.yesterday)
                else -> toStringFormat(date, "EEEE")
            }
        }

        // For today, tomorrow and yesterday the text is the short weekday, a bar and the date. The
        // weekday is semibold up to its length, and the regular font starts at weekDay.lastIndex +
        // 3. With a three-letter weekday the semibold span covers indexes 0 to 2 and the regular
        // span starts at 5, so the space and bar at 3 and 4 get neither span. Other dates show
        // only the date, all in the regular font.
        subtitleLiveData = Transformations.map(targetDateLiveData) { date ->
            val millis1Day = TimeUnit.DAYS.toMillis(1)
            val today = removeTime(Date())!!.time
            val dateString = toStringFormat(date, "MMM d, yyyy")
            when (date.time) {
                today -> {
                    val weekDay = toStringFormat(date, "EEE")
                    val spanableString = "$weekDay | $dateString".setTextAppearance(fontSFProTextSemiBold, end = weekDay.length)
                    spanableString.setTextAppearance(fontSFProTextRegular, start = weekDay.lastIndex + 3, end = spanableString.length)
                }
                today + millis1Day -> {
                    val weekDay = toStringFormat(date, "EEE")
                    val spanableString = "$weekDay | $dateString".setTextAppearance(fontSFProTextSemiBold, end = weekDay.length)
                    spanableString.setTextAppearance(fontSFProTextRegular, start = weekDay.lastIndex + 3, end = spanableString.length)
                }
                today - millis1Day -> {
                    val weekDay = toStringFormat(date, "EEE")
                    val spanableString = "$weekDay | $dateString".setTextAppearance(fontSFProTextSemiBold, end = weekDay.length)
                    spanableString.setTextAppearance(fontSFProTextRegular, start = weekDay.lastIndex + 3, end = spanableString.length)
                }
                else -> dateString.setTextAppearance(fontSFProTextRegular)
            }
        }
        // Yesterday gets its own state; tomorrow and every other date fall to OtherDay.
        isRoutineContainerLiveData = Transformations.map(targetDateLiveData) {date ->
            when{
                isToday(date) -> TodayTabState.Today
                isYesterday(date) -> TodayTabState.Yesterday
                else -> TodayTabState.OtherDay
            }
        }

    }

    /**
     * Each of the nine task-related sources triggers buildTasksWithRelations, which does nothing
     * until all of them hold values. Tag changes first rebuild the tag filter menu, and settings
     * changes first sync the first day of the week, before the tasks are rebuilt.
     */
    private fun initTaskDataSet() {
        taskDataSetLiveData.addSource(taskLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(subTasksLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(goalLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(diaryLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(tagLiveData) {
            noteTagBuildData()
            buildTasksWithRelations()
        }
        taskDataSetLiveData.addSource(habitTypesLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(fileLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(shareObjectLiveData) { buildTasksWithRelations() }
        taskDataSetLiveData.addSource(settingsLiveData) {
            checkFirstDayOfTheWeek()
            buildTasksWithRelations()
        }
    }

    /**
     * Adds count days to the account creation date and asks whether that moment is still in the
     * future. For example, an account created three days ago gives true with count 7 and false
     * with count 2. Without a settings row the answer is false.
     */
    fun userCratedWithinDays(count: Int): Boolean {
        return settingsLiveData.value?.firstOrNull()?.let {
            val calendar = it.userCreatedDate?.toDate().toCalendar()
            calendar.add(Calendar.DATE, count)
            calendar.time.after(Date())
        } ?: false
    }

    /**
     * Each early return waits for a source that has not delivered yet; settings must also hold at
     * least one row. The diary, habit-type and settings lists are only required here, not
     * attached.
     */
    private fun buildTasksWithRelations() {
        val subTaskList = subTasksLiveData.value ?: return
        val goalList = goalLiveData.value ?: return
        diaryLiveData.value ?: return
        val tagList = tagLiveData.value ?: return
        val fileList = fileLiveData.value ?: return
        val sharedItemList = shareObjectLiveData.value ?: return
        val taskList = taskLiveData.value ?: return
        val habitTypeList = habitTypesLiveData.value ?: return
        settingsLiveData.value?.firstOrNull() ?: return
        // Only the list returned by Task.filterNotShowTemplate gets relations and is published.
        val nestedList = Task.filterNotShowTemplate(taskList)

        // Every task receives the complete goal, tag, share, sub-task and file lists, and the
        // whole task list as its sub-routines; all tasks share the same list instances.
        nestedList.forEach { task ->
            task.taskLinkedGoal = goalList
            task.taskTags = tagList
            task.taskShareObjects = sharedItemList
            task.subTasks = subTaskList
            task.taskFiles = fileList
            task.activitySubRoutines = nestedList
        }

        // Publishing here fires the second stage, which rebuilds the sectioned data set.
        taskDataSetLiveData.value = nestedList
    }

    /**
     * Seven sources feed the second stage, and each triggers a full synchronous rebuild;
     * buildDataSetWork itself waits until all of them have values.
     */
    private fun initDataSet() {
        dataSetLiveData.addSource(filterByTagLiveData) { buildDataSet() }
        dataSetLiveData.addSource(taskDataSetLiveData) { buildDataSet() }
        dataSetLiveData.addSource(occurrenceLiveData) { buildDataSet() }
        dataSetLiveData.addSource(displayOptionsLiveData) { buildDataSet() }
        dataSetLiveData.addSource(cardOptionsLiveData) { buildDataSet() }
        dataSetLiveData.addSource(targetDateLiveData) { buildDataSet() }
        dataSetLiveData.addSource(sortingInfoTodayLive) {
            // setTodayTaskOrderIndexData writes the same name and type pair, so a saved drag order
            // comes back through this filter.
            sortingInfoFiltered = it.filter { it.type == "activity" && it.name == "Today" }.toMutableList()
            buildDataSet()
        }
    }

    /**
     * A firstDayOfWeek of 0 in settings means unset: the stored preference is copied into settings
     * and saved. Otherwise the preference is updated to the settings value when the two differ, so
     * settings win once set.
     */
    private fun checkFirstDayOfTheWeek() {
        settingsLiveData.value?.firstOrNull()?.also {
            if (it.firstDayOfWeek == 0) {
                it.firstDayOfWeek = PrefManager.firstDayOfTheWeek
                it.save()
            } else if (it.firstDayOfWeek != 0 && PrefManager.firstDayOfTheWeek != it.firstDayOfWeek) {
                PrefManager.firstDayOfTheWeek = it.firstDayOfWeek
            }
        }
    }

    private fun buildDataSet() {
        // Blocks the calling thread until the whole build has finished, including its awaited
        // database reads and saves; LiveData observers call this on the main thread.
        runBlocking { buildDataSetWork() }
    }

    /**
     * Returns until every source has emitted once. Lists the to-dos dated on the target date (and,
     * when "include missed" is on and the target is today, open ones of the last four days), the
     * occurrences recurring tasks have on that date and the daily routines with sub-routine
     * occurrences that day, grouped as the group-by option says. The tag filter applies to tasks
     * only.
     */
    private suspend fun buildDataSetWork() {
        // Returns until the tasks, occurrences, both option menus, the target date and the tag
        // menu have all emitted.
        val tasks = taskDataSetLiveData.value ?: return
        val occurrences = occurrenceLiveData.value ?: return
        val displayOptions = displayOptionsLiveData.value ?: return
        val cardOptions = cardOptionsLiveData.value ?: return
        val today = targetDateLiveData.value ?: return
        val tags = filterByTagLiveData.value ?: return

        // Units are attached to every task before the sorting-info check below, so tasks get units
        // even on a build that stops there.
        val units = com.dorsafen.goalswizard.wizard.database.models.Unit.get().await()
        tasks.forEach {
            it.initUnit(units)
        }
        // Without sorting info the build stops; when that source emits later, it starts a build
        // again.
        if (sortingInfoTodayLive.value == null) return

        // A pending timekeeper result stored in preferences is written onto the matching task or
        // occurrence; the update clears those preferences, so each result is applied once.
        if (PrefManager.timekeeperType == "task") {
            updateTimeKeeperTask(tasks)
        } else if (PrefManager.timekeeperType == "taskOccurrence") {
            updateTimeKeeperTaskOccurrence(occurrences)
        }

        val bIsToday = isToday(today)
        // Missed activities older than four days are not shown as recently missed
        val fourDaysAgo = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -4) }.time
        // Recently missed items count only when some item of the include-missed group is selected.
        val bIncludeRecentlyMissed = displayOptions.firstOrNull {
            it.id.toInt() == R.id.display_options_today_group_include_missed
        }?.items?.any { m -> m.isSelected } == true

        // All stored calendar events are reloaded on every build so hideGoogleEvents can compare
        // them with the current calendar tasks.
        val events = CalendarEvent.get().await() as MutableList<CalendarEvent>
        // Calendar merging comes before the tag filter, so calendar-derived tasks are filtered by
        // tag like local ones.
        val eventsLocal = hideGoogleEvents(tasks, events)
        val actualTasks = filterByTag(tags, eventsLocal)

        // Same-day tests compare yyyy/MM/dd strings in a fixed locale, so the time of day is
        // ignored; a task at 18:00 on the target date formats the same as the target's midnight.
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        val todayStr = format.format(today)
        // Recurring tasks and tasks without a date never count as to-dos. Take today as the target
        // with include-missed on: an open to-do dated two days ago is kept. One dated five days
        // ago fails the after-fourDaysAgo test and is dropped, and a completed one is dropped
        // either way.
        val todoTasks = actualTasks.filter { task ->
            if (!task.isRecurring) {
                task.date?.let {
                    val taskDate = format.format(it)
                    (taskDate == todayStr) ||
                            task.isOnDate(today) ||
                            (bIncludeRecentlyMissed &&
                                    bIsToday &&
                                    !task.isCompleted &&
                                    it.before(today) &&
                                    it.after(fourDaysAgo))
                } ?: false
            } else false
        }
        // Kept for showMotivationBanner, which decides from this list whether every to-do is done.
        this.todoTasks = todoTasks

        // Occurrences attached by earlier builds are cleared from every task first, so each build
        // starts from empty lists.
        val tmpTasks: MutableList<Task> = mutableListOf()
        actualTasks.forEach {

            it.occurrences.clear()
            if (it.isRecurring) {
                tmpTasks.add(it)
            }
        }

        // Daily routines are collected separately; their occurrences are filled in later from the
        // sub-routine occurrences.
        val tmpDailyRoutines: MutableList<Task> = mutableListOf()
        actualTasks.forEach {
            it.occurrences.clear()
            it.isRecurring
            if (it.isDailyRoutine) {
                tmpDailyRoutines.add(it)
            }
        }

        val tmpOccurrences: MutableList<TaskOccurrence> = mutableListOf()
        val tmpSubroutineOccurrences: MutableList<TaskOccurrence> = mutableListOf()

        // Occurrences moved by the weekly rescheduling are saved and awaited one by one before the
        // day's occurrences are worked out.
        val updatedOccurrences = tmpTasks.rescheduleThisWeekOccurrencesOfWeeklyRecurringActivities(
            occurrences = occurrences
        )
        updatedOccurrences.forEach {
            it.save().await()
        }
        // Rescheduled occurrences are dropped. Sub-routine occurrences are passed to their daily
        // routine before the skip test, so a skipped sub-routine still reaches its routine, while
        // other skipped occurrences are dropped.
        tmpTasks.occurrencesWithRecurringActivities(
            occurrences, today
        ).filter { it.status != "Rescheduled" }.forEach {
            if (it.task?.isSubRoutine == true) {
                tmpSubroutineOccurrences.add(it)
                return@forEach
            }
            if (it.status != "Skipped") {
                tmpOccurrences.add(it)
            }
        }

        // Read by showMotivationBanner.
        taskOccurrences = tmpOccurrences

        // orderIndex is the item's position in the saved comma-separated ids. With ids 12,7,30,
        // task 7 gets index 1, while task 99 or a missing sorting row gets -1, which sorts ahead
        // of saved positions within the same time-restriction class. Occurrences look up their
        // task's id, so every occurrence of one task shares an index.
        todoTasks.forEach { task ->
            val index = sortingInfoFiltered.firstOrNull()?.ids
                ?.split(",")?.indexOf(task.objectId.toString())?.toLong() ?: -1L
            task.orderIndex = index
        }
        tmpOccurrences.forEach { occurrence ->
            val index =
                sortingInfoFiltered.firstOrNull()?.ids
                    ?.split(",")?.indexOf(occurrence.task?.objectId.toString())?.toLong() ?: -1L
            occurrence.orderIndex = index
        }
        tmpDailyRoutines.forEach { dailyTask ->
            val index =
                sortingInfoFiltered.firstOrNull()?.ids
                    ?.split(",")?.indexOf(dailyTask.objectId.toString())?.toLong() ?: -1L
            dailyTask.orderIndex = index
        }

        // Sub-tasks are attached before the cards are grouped and before dailyPerformancePercent
        // reads them.
        setupRelationsOfSubTasks(tmpOccurrences)

        // Registered again on every build, so the handler works on this build's cardOptions list.
        // Choosing compact view clicks every selected include option, and detailed view clicks
        // every unselected one. Any other item marks compact as selected when some include option
        // is off, or detailed when all are on.
        menuCardOptionsManager.setItemDidClick { item: MenuItem ->
            when (item.id) {
                R.id.today_display_options_group_display_activities_item_compact_view.toLong() -> {
                    cardOptions.find { it.id.toInt() == R.id.today_display_options_include_activity_options }?.let {
                        it.items?.forEach { i ->
                            if (i.isSelected) {
                                menuCardOptionsManager.itemClick(i)
                            }
                        }
                    }
                }

                R.id.today_display_options_group_display_activities_item_detailed_view.toLong() -> {
                    cardOptions.find { it.id.toInt() == R.id.today_display_options_include_activity_options }?.let {
                        it.items?.forEach { i ->
                            if (!i.isSelected) {
                                menuCardOptionsManager.itemClick(i)
                            }
                        }
                    }
                }

                else -> {

                    val includeActivityOptionGroup =
                        cardOptions.find { it.id.toInt() == R.id.today_display_options_include_activity_options }
                    val bUnSelected = includeActivityOptionGroup?.items?.any { !it.isSelected } == true
                    if (bUnSelected) {
                        cardOptions.find { it.id.toInt() == R.id.today_display_options_display_activities }
                            ?.let { grp ->
                                grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_compact_view.toLong() }?.let { mi ->
                                    mi.isSelected = true
                                }
                                grp.items?.find { it.id == R.id.today_display_options_group_display_activities_item_detailed_view.toLong() }?.let { mi ->
                                    mi.isSelected = false
                                }
                            }
                        // Leaves only the click handler, not the build.
                        return@setItemDidClick
                    }

                    cardOptions.find { it.id.toInt() == R.id.today_display_options_display_activities }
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
        // Every card flag defaults to true, so an option missing from the menu keeps its part
        // shown; every card of this build shares this one map instance.
        val map: MutableMap<String, Boolean> = mutableMapOf(
            "note" to true,
            "subs" to true,
            "tags" to true,
            "progress" to true,
            "repetition" to true
        )

        val cardOptionsMap =
            cardOptions.find { it.id.toInt() == R.id.today_display_options_include_activity_options }
        cardOptionsMap?.items?.forEach {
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

        // Three buckets: completed, recently missed (only when the target date is today) and
        // everything else; the grouping below splits only the last one.
        var completedActivities: MutableList<DataModel> = mutableListOf()
        var missedActivities: MutableList<DataModel> = mutableListOf()
        var otherActivities: MutableList<DataModel> = mutableListOf()

        // To-dos count as completed by their status string; missed to-dos must also not be
        // read-only.
        todoTasks.forEach { task ->
            task.cardViewParams = map
            if (task.status == "Completed") {
                completedActivities.add(task)
            } else if (bIsToday && task.isMissedToDo && !task.isReadOnly) {
                missedActivities.add(task)
            } else {
                otherActivities.add(task)
            }
        }
        // An occurrence counts as missed only when its task is present and not read-only, since a
        // null task fails the == false test.
        tmpOccurrences.forEach { toc ->
            toc.cardViewParams = map
            toc.task?.cardViewParams = map
            if (toc.isCompleted) {
                completedActivities.add(toc)
            } else if (bIsToday && toc.isMissed && toc.task?.isReadOnly == false) {
                missedActivities.add(toc)
            } else {
                otherActivities.add(toc)
            }
        }

        // A routine appears only when it has at least one sub-routine occurrence on the date,
        // matched by dailyRoutineId, and only when isSkipped is exactly false. Routines never land
        // in the missed bucket.
        tmpDailyRoutines.forEach { dt ->
            val lstOcc =
                tmpSubroutineOccurrences.filter { it.task?.dailyRoutineId == dt.objectId }

            dt.occurrences.clear()
            dt.occurrences.addAll(lstOcc)

            if (dt.occurrences.size > 1) {
                dt.occurrences.sortWith(taskOccurrenceSortBy())
            }

            if (dt.occurrences.size > 0) {
                if (dt.isSkipped == false) {
                    dt.cardViewParams = map
                    if (dt.isCompleted) {
                        completedActivities.add(dt)
                    } else {
                        otherActivities.add(dt)
                    }
                }
            }
        }

        // Custom sorting uses orderIndex from the saved drag order; otherwise items with a higher
        // priorityOrder come first.
        val blnIsPriorityOrderStyle: Boolean = isCustomSortingEnabled(displayOptions)

        // If the group-by group is absent, nothing is published this build. When no grouping item
        // is selected, no-grouping is used. If that item is also missing, selectedId stays null
        // and no branch matches, so nothing is published, while the widget order and performance
        // still run on the previous data set.
        displayOptions.firstOrNull { it.id.toInt() == R.id.display_options_today_group_by }?.let {
            var selectedId: Long? = it.items.find { item -> item.isSelected }?.id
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

            // Completed items are sorted the same way in every grouping.
            if (completedActivities.size > 1) {
                completedActivities.sortWith(completedSortBy(blnIsPriorityOrderStyle))
            }

            // Each branch builds its own map; in the LinkedHashMap branches the insertion order
            // below is the section order.
            when (selectedId?.toInt()) {
                R.id.display_options_today_group_sort_item_no_grouping -> {

                    if (blnIsPriorityOrderStyle) {
                        if (otherActivities.size > 1) {
                            otherActivities.sortWith(customSortBy())
                        }
                    } else {
                        if (otherActivities.size > 1) {
                            otherActivities.sortWith(prioritySortBy())
                        }
                    }

                    // Order: other activities under an untitled group, then missed, then
                    // completed; empty buckets get no section.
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

                    // Day-part sections come first, then missed and completed.
                    val rtnDataSet: LinkedHashMap<GroupAdapter.Group, List<Any>> = LinkedHashMap()
                    if (otherActivities.size > 0) {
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

                    // Items without a goal are set aside and always priority-sorted; they end up
                    // in a separate section after the goal sections.
                    val noGoalActivities =
                        otherActivities.filter {
                            when (it) {
                                is Task -> it.goal == null
                                is TaskOccurrence -> it.task?.goal == null
                                else -> false
                            }
                        }.toMutableList()
                    if (noGoalActivities.size > 1) {
                        noGoalActivities.sortWith(prioritySortBy())
                    }
                    // Items with a goal are ordered by goal name first, so grouping them below
                    // creates the goal sections in name order.
                    otherActivities =
                        otherActivities.filter {
                            when (it) {
                                is Task -> it.goal != null
                                is TaskOccurrence -> it.task?.goal != null
                                else -> false
                            }
                        }.toMutableList()
                    if (otherActivities.size > 1) {
                        otherActivities.sortWith(goalNameSortBy())
                    }

                    // mutableMapOf keeps insertion order, so each goal's list is created when the
                    // first of its items is met in name order.
                    val activitiesByGoal: MutableMap<Goal?, MutableList<DataModel>> = mutableMapOf()

                    for (entry in otherActivities) {
                        val g: Goal? = when (entry) {
                            is Task -> entry.goal
                            is TaskOccurrence -> entry.task!!.goal
                            else -> null
                        }
                        activitiesByGoal.getOrPut(g) { mutableListOf() }.add(entry)
                    }

                    val goalSections: MutableMap<GroupAdapter.Group, MutableList<DataModel>> = mutableMapOf()

                    for (entry in activitiesByGoal) {

                        // Each goal section is titled with the goal's name and uses the goal
                        // section icon.
                        val group = GroupAdapter.Group(true, R.drawable.ic_section_goal, entry.key?.name)

                        goalSections[group] = entry.value
                    }

                    // associate keeps the section order while each section is sorted again by the
                    // chosen comparator.
                    val rtnDataSet: MutableMap<GroupAdapter.Group, List<DataModel>> = goalSections.entries.associate {
                        if (blnIsPriorityOrderStyle) {
                            it.key to it.value.sortedWith(customSortBy())
                        } else {
                            it.key to it.value.sortedWith(prioritySortBy())
                        }
                    }.toMutableMap()

                    // Goal-less items go under the other-activities title when goal sections
                    // exist; on their own they go under an untitled group.
                    if (noGoalActivities.isNotEmpty()) {
                        if (otherActivities.isNotEmpty()) {
                            rtnDataSet[groupDateOthers] = noGoalActivities
                        } else {
                            rtnDataSet[GroupAdapter.Group(false)] = noGoalActivities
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

                // Three priority bands from otherActivities: normal (neither High nor Highest),
                // High and Highest.
                R.id.display_options_today_group_sort_item_priority -> {

                    val normalPriorityActivities =
                        otherActivities.filter {
                            when (it) {
                                is Task -> (it.priorityLevel != PriorityType.Highest && it.priorityLevel != PriorityType.High)
                                is TaskOccurrence -> (it.task!!.priorityLevel != PriorityType.Highest && it.task!!.priorityLevel != PriorityType.High)
                                else -> false
                            }
                        }.toMutableList()
                    // Normal-priority items always use the priority comparator, whatever the sort
                    // setting.
                    if (normalPriorityActivities.size > 1) {
                        normalPriorityActivities.sortWith(prioritySortBy())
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
                            highPriorityActivities.sortWith(customSortBy())
                        }
                    } else {
                        if (highPriorityActivities.size > 1) {
                            highPriorityActivities.sortWith(prioritySortBy())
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
                            highestPriorityActivities.sortWith(customSortBy())
                        }
                    } else {
                        if (highestPriorityActivities.size > 1) {
                            highestPriorityActivities.sortWith(prioritySortBy())
                        }
                    }

                    // Sections go Highest, High, then normal. The normal band is titled as other
                    // activities only when a Highest section exists; with only High items above
                    // it, it goes under an untitled group.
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

                    // Items whose tag text is blank or null are set aside. The rest are grouped by
                    // their whole tag display text, so two tasks share a section only when that
                    // text matches exactly.
                    val noTagActivities =
                        otherActivities.filter {
                            when (it) {
                                is Task -> it.tagsDisplayValue.isNullOrBlank()
                                is TaskOccurrence -> it.task!!.tagsDisplayValue.isNullOrBlank()
                                else -> false
                            }
                        }.toMutableList()
                    if (noTagActivities.size > 1) {
                        noTagActivities.sortWith(prioritySortBy())
                    }

                    otherActivities = otherActivities.filter {
                        when (it) {
                            is Task -> !it.tagsDisplayValue.isNullOrBlank()
                            is TaskOccurrence -> !it.task!!.tagsDisplayValue.isNullOrBlank()
                            else -> false
                        }
                    }.toMutableList()
                    // Sorting by tag text first creates the tag sections in text order.
                    if (otherActivities.size > 1) {
                        otherActivities.sortWith(tagsSortBy())
                    }

                    val activitiesByTags: MutableMap<String?, MutableList<DataModel>> = mutableMapOf()

                    for (entry in otherActivities) {
                        val g: String? = when (entry) {
                            is Task -> entry.tagsDisplayValue
                            is TaskOccurrence -> entry.task!!.tagsDisplayValue
                            else -> ""
                        }
                        activitiesByTags.getOrPut(g) { mutableListOf() }.add(entry)
                    }

                    val tagSections: MutableMap<GroupAdapter.Group, MutableList<DataModel>> = mutableMapOf()

                    for (entry in activitiesByTags) {

                        val group = GroupAdapter.Group(true, R.drawable.ic_section_tag, entry.key)

                        tagSections[group] = entry.value
                    }

                    val rtnDataSet: MutableMap<GroupAdapter.Group, List<DataModel>> = tagSections.entries.associate {
                        if (blnIsPriorityOrderStyle) {
                            it.key to it.value.sortedWith(customSortBy())
                        } else {
                            // completedSortBy gets false here, so it resolves to prioritySortBy.
                            it.key to it.value.sortedWith(
                                completedSortBy(
                                    blnIsPriorityOrderStyle
                                )
                            )
                        }
                    }.toMutableMap()

                    // Untagged items follow the same title rule as goal-less ones.
                    if (noTagActivities.isNotEmpty()) {
                        if (otherActivities.isNotEmpty()) {
                            rtnDataSet[groupDateOthers] = noTagActivities
                        } else {
                            rtnDataSet[GroupAdapter.Group(false)] = noTagActivities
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

            }
        }
        // Runs after publishing, so the widget order, performance and points all read the data set
        // just built.
        saveSortingForWidgetOrder()

        dailyPerformancePercent()
        dailyPerformancePoints()
    }

    /**
     * The orders of the builder's sections, as the day-part sections sort: items with a time
     * restriction first, then the custom order (orderIndex) when custom sorting is on, else the
     * highest priority first. Goal and tag lists are first put in goal or tag name order, so their
     * sections come in that order.
     */
    private fun orderOf(it: DataModel): Long = when (it) {
        is Task -> it.orderIndex
        is TaskOccurrence -> it.orderIndex
        else -> 0L
    }

    /**
     * Used with thenByDescending, so a larger priorityOrder comes first.
     */
    private fun priorityOf(it: DataModel): Int = when (it) {
        is Task -> it.priorityOrder
        is TaskOccurrence -> it.priorityOrder
        else -> 0
    }

    /**
     * Booleans compare false before true, so items for which this returns false sort ahead of the
     * rest; types other than Task and TaskOccurrence count as unrestricted.
     */
    private fun noTimeRestriction(it: DataModel): Boolean = when (it) {
        is Task -> it.isNoTimeRestriction()
        is TaskOccurrence -> it.isNoTimeRestriction()
        else -> true
    }

    private fun customSortBy(): Comparator<DataModel> = compareBy<DataModel> { noTimeRestriction(it) }.thenBy { orderOf(it) }
    private fun prioritySortBy(): Comparator<DataModel> = compareBy<DataModel> { noTimeRestriction(it) }.thenByDescending { priorityOf(it) }
    /**
     * Picks the comparator for the completed section and the tag sections: custom order or
     * priority order.
     */
    private fun completedSortBy(isCustomSorting: Boolean) = if (isCustomSorting) customSortBy() else prioritySortBy()
    /**
     * compareBy places nulls first, so items whose goal name is null sort before named goals.
     */
    private fun goalNameSortBy(): Comparator<DataModel> = compareBy {
        when (it) {
            is Task -> it.goal?.name
            is TaskOccurrence -> it.task?.goal?.name
            else -> null
        }
    }
    /**
     * Same ordering by tag display text, with null texts first.
     */
    private fun tagsSortBy(): Comparator<DataModel> = compareBy {
        when (it) {
            is Task -> it.tagsDisplayValue
            is TaskOccurrence -> it.task?.tagsDisplayValue
            else -> null
        }
    }

    /** A daily routine's sub-routine occurrences, in the order of their sub-routines. */
    private fun taskOccurrenceSortBy(): Comparator<TaskOccurrence> = compareBy { it.task?.orderIndex }

    /**
     * Flattens the sections in map order and stores the ids for the widget. A Task contributes its
     * objectId, an occurrence its taskId, and any other item an empty entry. For example, sections
     * [task 5, an occurrence of task 9] and [task 2] store 5,9,2.
     */
    private fun saveSortingForWidgetOrder() {
        val list = mutableListOf<Any>()

        dataSetLiveData.value?.forEach {
            list.addAll(it.value)
        }

        PrefManager.widgetTodayOrder = list.joinToString(",") {
            when (it) {
                is Task -> it.objectId.toString()
                is TaskOccurrence -> it.taskId.toString()
                else -> ""
            }
        }
    }

    /**
     * True only when the selected item of the sort group is the custom one; the time item, any
     * other item, no selection or a missing group all give false.
     */
    private fun isCustomSortingEnabled(displayOptions: List<MenuItem>): Boolean {
        return displayOptions.find {
            it.id.toInt() == R.id.display_options_today_group_sort
        }?.let { menuItem ->
            menuItem.items.find { it.isSelected }?.let { menuItemSort ->
                when (menuItemSort.id) {
                    R.id.display_options_today_group_sort_item_time.toLong() -> false
                    R.id.display_options_today_group_sort_item_custom.toLong() -> true
                    else -> false
                }
            }
        } ?: false
    }

    /**
     * Does nothing while any timekeeper preference holds its cleared value (an empty unit, or -1
     * for value, duration or object id). When the task is found, the values are copied onto it,
     * every timekeeper preference including the type is reset, and the task is saved in the
     * background. If no task matches, the preferences stay and the next build tries again.
     */
    private fun updateTimeKeeperTask(tasks: List<Task>) {
        if (PrefManager.timekeeperUnit.isNullOrEmpty() || PrefManager.timekeeperValue == -1 || PrefManager.timekeeperDuration == -1
            || PrefManager.timekeeperObjectId == -1L
        ) return

        tasks.find {
            it.objectId == PrefManager.timekeeperObjectId
        }?.let { task ->
            task.unit = PrefManager.timekeeperUnit
            task.targetValue = PrefManager.timekeeperValue.toDouble()
            task.duration = PrefManager.timekeeperDuration
            task.timeKeeperWorking = PrefManager.timekeeperIsWorking
            task.workingTimekeeperTime = PrefManager.timekeeperWorkingTime

            PrefManager.timekeeperUnit = ""
            PrefManager.timekeeperType = ""
            PrefManager.timekeeperValue = -1
            PrefManager.timekeeperDuration = -1
            PrefManager.timekeeperObjectId = -1L
            PrefManager.timekeeperIsWorking = false
            PrefManager.timekeeperWorkingTime = 0

            saveTaskOrOccurrence(task)
        }
    }

    /**
     * Same rules as updateTimeKeeperTask, but it searches the occurrences by objectId. The value
     * goes into result as text, and duration and timekeeper state go onto the occurrence's task.
     */
    private fun updateTimeKeeperTaskOccurrence(filteringOccurrences: List<TaskOccurrence>) {
        if (PrefManager.timekeeperUnit.isNullOrEmpty() || PrefManager.timekeeperValue == -1 || PrefManager.timekeeperDuration == -1
            || PrefManager.timekeeperObjectId == -1L
        ) return

        filteringOccurrences.find {
            it.objectId == PrefManager.timekeeperObjectId
        }?.let { taskOccurrence ->
            taskOccurrence.unit = PrefManager.timekeeperUnit
            taskOccurrence.result = PrefManager.timekeeperValue.toString()
            taskOccurrence.task?.duration = PrefManager.timekeeperDuration
            taskOccurrence.task?.timeKeeperWorking = PrefManager.timekeeperIsWorking
            taskOccurrence.task?.workingTimekeeperTime = PrefManager.timekeeperWorkingTime

            PrefManager.timekeeperUnit = ""
            PrefManager.timekeeperType = ""
            PrefManager.timekeeperValue = -1
            PrefManager.timekeeperDuration = -1
            PrefManager.timekeeperObjectId = -1L
            PrefManager.timekeeperIsWorking = false
            PrefManager.timekeeperWorkingTime = 0

            saveTaskOrOccurrence(taskOccurrence)
        }
    }

    /**
     * Splits the unfinished items into day-part lists, using the current clock rather than the
     * target date to decide which parts have passed. A morning item stays under morning only when
     * the target date is in the future, the clock is in the morning, or the item is read-only; an
     * afternoon item stays unless it is evening now. An item whose part has passed falls through
     * to missed unless a later part it also has still applies. Evening items always stay, and
     * items with no part go to anytime.
     */
    private fun dayPartSortingSection(
        notCompletedDataSet: List<DataModel>,
        todayDataSet: MutableMap<GroupAdapter.Group, List<Any>>,
        targetDate: Date,
        isCustomSorting: Boolean
    ) {

        val isMorning = Date().isMorning()
        val isEvening = Date().isEvening()
        val isFutureDate = isFuture(targetDate)

        val allDayList = mutableListOf<DataModel>()
        val morningList = mutableListOf<DataModel>()
        val afternoonList = mutableListOf<DataModel>()
        val eveningList = mutableListOf<DataModel>()
        val anytimeList = mutableListOf<DataModel>()
        val missedList = mutableListOf<DataModel>()

        notCompletedDataSet.forEach {
            when (it) {
                is Task -> {
                    when {
                        // All-day wins over every day part; one-time tasks are also checked for
                        // being all-day on the target date.
                        it.isAllDayActivity || it.isAllDayOneTime(targetDate) -> {
                            allDayList.add(it)
                        }
                        (isFutureDate || isMorning || it.isReadOnly) && it.isMorning -> morningList.add(it)
                        (isFutureDate || !isEvening || it.isReadOnly) && it.isAfternoon -> afternoonList.add(it)
                        it.isEvening -> eveningList.add(it)
                        it.isMorning || it.isAfternoon || it.isEvening -> missedList.add(it)
                        else -> anytimeList.add(it)
                    }
                }
                is TaskOccurrence -> {
                    when {
                        it.isAllDayActivity() -> allDayList.add(it)
                        (isFutureDate || isMorning || it.task?.isReadOnly == true) && it.isMorning -> morningList.add(it)
                        (isFutureDate || !isEvening || it.task?.isReadOnly == true) && it.isAfternoon -> afternoonList.add(it)
                        it.isEvening -> eveningList.add(it)
                        it.isMorning || it.isAfternoon || it.isEvening -> missedList.add(it)
                        else -> anytimeList.add(it)
                    }
                }
            }
        }

        // Each list is sorted by time restriction and then orderIndex under custom sorting, or by
        // time restriction and then descending priority otherwise. The lists are added as sections
        // in the order all-day, morning, afternoon, evening, anytime, missed.
        if (allDayList.isNotEmpty()) {
            if (isCustomSorting) {
                if (allDayList.size > 1) {
                    allDayList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                if (allDayList.size > 1) {
                    allDayList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenByDescending {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            todayDataSet[GroupAdapter.Group(true, R.drawable.ic_header_all_day, app.applicationContext.getString(R.string.all_day), 0, false, true, true, false, 0L)] =
                allDayList
        }

        if (morningList.isNotEmpty()) {
            if (isCustomSorting) {
                if (morningList.size > 1) {
                    morningList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                if (morningList.size > 1) {
                    morningList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenByDescending {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            todayDataSet[GroupAdapter.Group(
                true,
                R.drawable.ic_section_morning,
                app.applicationContext.getString(R.string.morning),
                if (!isFutureDate) Color.BLUE else R.color.bali_hai,
                false, true, false, false, 0L
            )] = morningList
        }

        if (afternoonList.isNotEmpty()) {
            if (isCustomSorting) {
                if (afternoonList.size > 1) {
                    afternoonList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                if (afternoonList.size > 1) {
                    afternoonList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenByDescending {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            todayDataSet[GroupAdapter.Group(
                true, R.drawable.ic_section_afternoon, app.applicationContext.getString(R.string.afternoon),
                if (!isFutureDate && Date().isAfternoon()) Color.BLUE else R.color.bali_hai, false, true, false, false, 0L
            )] = afternoonList
        }


        if (eveningList.isNotEmpty()) {
            if (isCustomSorting) {
                if (eveningList.size > 1) {
                    eveningList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                if (eveningList.size > 1) {
                    eveningList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenByDescending {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            todayDataSet[GroupAdapter.Group(
                true, R.drawable.ic_section_evening, app.applicationContext.getString(R.string.evening),
                if (!isFutureDate && Date().isEvening()) Color.BLUE else R.color.bali_hai, false, true, false, false, 0L
            )] = eveningList
        }

        if (anytimeList.isNotEmpty()) {
            if (isCustomSorting) {
                if (anytimeList.size > 1) {
                    anytimeList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                // Without custom sorting, anytime items are sorted by priority alone, with no
                // time-restriction key.
                if (anytimeList.size > 1) {
                    anytimeList.sortWith(
                        compareByDescending<Any?> {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            todayDataSet[GroupAdapter.Group(
                true, R.drawable.ic_section_date, app.applicationContext.getString(R.string.anytime),
                0, false, true, false, false, 0L
            )] = anytimeList
        }

        if (missedList.isNotEmpty()) {
            if (isCustomSorting) {
                if (missedList.size > 1) {
                    missedList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenBy {
                            when (it) {
                                is Task -> it.orderIndex
                                is TaskOccurrence -> it.orderIndex
                                else -> 0
                            }
                        }
                    )
                }
            } else {
                if (missedList.size > 1) {
                    missedList.sortWith(
                        compareBy<Any?> {
                            when (it) {
                                is Task -> it.isNoTimeRestriction()
                                is TaskOccurrence -> it.isNoTimeRestriction()
                                else -> true
                            }
                        }.thenByDescending {
                            when (it) {
                                is Task -> it.priorityOrder
                                is TaskOccurrence -> it.priorityOrder
                                else -> 0
                            }
                        }
                    )
                }
            }
            // The missed day-part section is added last here; the caller then appends the recently
            // missed and completed sections after it.
            todayDataSet[GroupAdapter.Group(
                true, R.drawable.ic_section_missed, app.getString(R.string.missed),
                Color.RED, false, true, false, false, 0L
            )] = missedList
        }
    }

    /**
     * Called with the shown map after a drag. It switches sorting to custom by selecting the
     * custom item, passing it to menuManager.dragItem and deselecting the rest. It then numbers
     * every item in flattened section order and saves the ids in the Today/activity sorting row,
     * creating one if none exists. For example, sections [A, B] and [C] give orderIndex 0, 1 and
     * 2, and the ids are saved in that order.
     */
    fun setTodayTaskOrderIndexData(todayMapList: Map<*, List<Any>>) {
        val displayOptions = displayOptionsLiveData.value ?: return
        displayOptions.find {
            it.id.toInt() == R.id.display_options_today_group_sort
        }?.items?.forEach {
            if (it.id.toInt() == R.id.display_options_today_group_sort_item_custom) {
                it.isSelected = true
                menuManager.dragItem(it)
            } else {
                it.isSelected = false
            }
        }

        val list = mutableListOf<Any>()
        todayMapList.entries.forEach {
            list.addAll(it.value)
        }

        list.forEachIndexed { index, dataModel ->
            when (dataModel) {
                is Task -> dataModel.orderIndex = index.toLong()
                is TaskOccurrence -> dataModel.orderIndex = index.toLong()
            }
        }

        // Occurrences store their task's id, matching how buildDataSetWork looks up occurrence
        // positions.
        val ids = list.joinToString(",") {
            when (it) {
                is Task -> it.objectId.toString()
                is TaskOccurrence -> it.taskId.toString()
                else -> ""
            }
        }

        // The first matching row is updated; if there is none, a new row is created and saved.
        sortingInfoTodayLive.value?.firstOrNull { it.name == "Today" && it.type == "activity" }?.let {
            it.ids = ids
            it.save()
        } ?: SortingInfo(name = "Today", type = "activity").let {
            it.ids = ids
            it.save()
        }
    }

    /**
     * Rebuilds each occurrence's sub-task list from its task's sub-task templates. A saved
     * occurrence (objectId above 0) reuses the stored SubTasks row whose parent is this template
     * and whose parentStatusId is this occurrence. For occurrences repeating more than once a day,
     * that row must also have orderIndex equal to completionCount, so each repetition has its own
     * set; after one of three repetitions, for example, rows with orderIndex 1 are used. Templates
     * without a row, and every template of an unsaved occurrence, get a fresh unsaved sub-task.
     */
    private fun setupRelationsOfSubTasks(allOccurrences: List<TaskOccurrence>) {
        allOccurrences.forEach { taskOccurrence ->
            taskOccurrence.subTasks.clear()

            taskOccurrence.task?.let { task ->
                task.subTasksList?.forEach { parentSubTask ->
                    var subTask: SubTasks?
                    if (taskOccurrence.objectId > 0) {
                        subTask = subTasksLiveData.value?.find {
                            it.parentId == parentSubTask.objectId && it.parentStatusId == taskOccurrence.objectId && if (taskOccurrence.repeatsMoreThanOncePerDay) it.orderIndex == taskOccurrence.completionCount else true
                        }?.also {
                            taskOccurrence.subTasks.add(it)

                            it.parentOccurrence = taskOccurrence
                            it.parentSubTask = parentSubTask
                        }
                    } else {
                        subTask = null
                    }
                    if (subTask == null) {
                        addSubTaskTo(taskOccurrence, parentSubTask)
                    }
                }
            }

            // Open sub-tasks are ordered by their template's orderIndex and placed first;
            // completed ones follow in their previous order.
            val sortedSubTaskList = taskOccurrence.subTasks.filter { it.status != "Completed" }.sortedBy { it.parentSubTask?.orderIndex }
            val completedSubTaskList = taskOccurrence.subTasks.filter { it.status == "Completed" }
            taskOccurrence.subTasks.clear()
            taskOccurrence.subTasks.addAll(sortedSubTaskList)
            taskOccurrence.subTasks.addAll(completedSubTaskList)
        }
    }

    /**
     * The new sub-task is only linked in memory, not saved here; for multi-repeat occurrences it
     * is tagged with the current completionCount so it belongs to the current repetition.
     */
    private fun addSubTaskTo(taskOccurrence: TaskOccurrence, parentSubTask: SubTasks) {
        val newSubTask = SubTasks(parentId = parentSubTask.objectId, parentStatusId = taskOccurrence.objectId)
        newSubTask.parentOccurrence = taskOccurrence
        newSubTask.parentSubTask = parentSubTask
        taskOccurrence.subTasks.add(newSubTask)
        if (taskOccurrence.repeatsMoreThanOncePerDay) {
            newSubTask.orderIndex = taskOccurrence.completionCount
        }
    }

    /**
     * Runs in GlobalScope, so the deletion is not cancelled when this view model is cleared; a
     * null task gives a job that does nothing.
     */
    fun deleteTask(task: Task?): Job {
        return GlobalScope.launch { task?.let { deleteTaskWork(it) } }
    }

    private suspend fun deleteTaskWork(task: Task) {
        DAL.instance.deleteTaskWithOccurrence(task.objectId)
    }

    /**
     * Saves on the main dispatcher in GlobalScope; a null argument ends the job at once, and the
     * save's callback does nothing.
     */
    fun saveTaskOrOccurrence(any: Any?): Job {
        return GlobalScope.launch(Dispatchers.Main) { saveTaskOrOccurrenceWork(any ?: return@launch) }
    }

    private suspend fun saveTaskOrOccurrenceWork(any: Any) = DAL.instance.saveObject(any, { })

    /**
     * Merges calendar tasks with local tasks; without the display options or their display-events
     * group, the local tasks return unchanged. Stored events from the last month that have no
     * matching calendar task are saved again in the background. The remaining events are used to
     * check calendar tasks that already have a local copy. Calendar tasks without a local copy get
     * an appointment tag and are returned alongside or instead of the local tasks, as the selected
     * items decide; with neither kind selected the list is empty.
     */
    internal fun hideGoogleEvents(tasks: List<Task>, eventList: List<CalendarEvent>): List<Task> {
        val displayOptions = displayOptionsLiveData.value ?: return tasks
        val displayEventsMenu = displayOptions.find {
            it.id.toInt() == R.id.display_options_today_group_display_events
        } ?: return tasks

        // The regular-events item keeps the local activities, any other selected item keeps the calendar events
        var showCalendarEvents = false
        var showRegularEvents = false
        displayEventsMenu.items.forEach {
            if (it.isSelected) {
                if (it.id == R.id.display_options_today_group_hide_regular_events.toLong()) {
                    showRegularEvents = true
                } else {
                    showCalendarEvents = true
                }
            }
        }

        // A match needs the same event id and either the same calendar id or a stored event on the
        // primary calendar. An event without taskDate counts as time 0 and is never included here.
        val recurringEventList = eventList.filter { event ->
            (event.taskDate?.time ?: 0L) > addMonthsAgo() && googleEventList.find { task ->
                task.googleCalendarEventId == event.googleCalendarEventId && (task.googleCalendarId == event.googleCalendarId || event.googleCalendarId == "primary")
            } == null
        }
        // taskData holds every event not in recurringEventList, that is, older ones and ones that
        // have a calendar task.
        val taskData = eventList.filter { it !in recurringEventList }.toMutableList()

        GlobalScope.launch {
            recurringEventList.forEach {
                it.save()
            }
        }

        // Local and calendar tasks are paired by googleCalendarEventId alone. The filter keeps
        // only calendar tasks without a local copy and acts on each pair as it goes.
        val googleEventsWithoutLocalTask = googleEventList.filter { googleCalTask ->
            val localTask = tasks.find {
                it.googleCalendarEventId == googleCalTask.googleCalendarEventId
            }
            if (localTask != null) {
                checkCalendarEventUpdate(googleCalTask, localTask, taskData)
            } else {
                addAppointmentTag(googleCalTask)
            }
            localTask == null
        }

        // Local tasks come first, followed by calendar tasks without a local copy.
        val filteredList = tasks + googleEventsWithoutLocalTask

        return when {
            showCalendarEvents && showRegularEvents -> filteredList
            showCalendarEvents -> googleEventsWithoutLocalTask
            showRegularEvents -> tasks
            else -> emptyList()
        }
    }

    /**
     * One month back from now, in milliseconds, as the cut-off for saving stored events again.
     */
    private fun addMonthsAgo(): Long = Date().addMonths(-1).time

    /**
     * Finds the stored event behind a calendar task. If none is found, the local copy is marked
     * isMissedToDo and saved in the background. If it is found and the event has changed, a local
     * copy marked isMissedToDo is cleared and saved; it gains the appointment tag if the local
     * copy is unchanged and loses it otherwise, and the calendar task is saved. If the event has
     * not changed, nothing is written.
     */
    private fun checkCalendarEventUpdate(googleTask: Task, localTask: Task, calendarEventList: List<CalendarEvent>) {
        val calendarEvent = calendarEventList.find {
            it.googleCalendarEventId == googleTask.googleCalendarEventId && (it.googleCalendarId == googleTask.googleCalendarId || it.googleCalendarId == "primary")
        }

        if (calendarEvent == null) {
            GlobalScope.launch {
                localTask.isMissedToDo = true
                localTask.save()
            }
        } else {
            // Both comparisons run on the calling thread before the background job changes the
            // tasks.
            val calendarEventIsChanged = calendarEventIsChanged(googleTask, calendarEvent)
            val localTaskIsNotChanged = localTaskIsNotChanged(localTask, calendarEvent)

            GlobalScope.launch {
                if (calendarEventIsChanged) {
                    if (localTaskIsNotChanged && localTask.isMissedToDo) {
                        localTask.isMissedToDo = false
                        localTask.save()
                        localTask.addAppointmentTag(localTask, app)
                    } else if (!localTaskIsNotChanged && localTask.isMissedToDo) {
                        localTask.isMissedToDo = false
                        localTask.save()
                        localTask.deleteAppointmentTag(localTask, app)
                    }

                    googleTask.save()
                }
            }
        }
    }

    /**
     * Fills a context menu for a to-do Task or a recurring TaskOccurrence; for any other value
     * only the header icon and the object are set.
     */
    fun prepareContextMenu(value: Any, contextMenuDialogFragment: ContextMenuDialogFragment, deleteItemColor: Int) {
        contextMenuDialogFragment.headerIconId = R.drawable.ic_activity_dialog
        contextMenuDialogFragment.objectInstance = value

        if (value is Task) {
            contextMenuDialogFragment.inflateMenu(R.menu.today_todo_context, app)

            if (value.isDailyRoutine) {

                // A ritual can start when the routine itself is not completed and some sub-routine
                // occurrence is neither completed nor skipped.
                val canStartRitual = value.occurrences.firstOrNull {
                    !it.isCompleted && !it.isSkipped
                } != null

                if (!value.isCompleted && canStartRitual) {
                    contextMenuDialogFragment.setItemText(R.id.start_activity, app.getString(R.string.start_ritual))
                } else {
                    contextMenuDialogFragment.hideMenuItemById(R.id.start_activity)
                }
                contextMenuDialogFragment.setItemText(R.id.add_sub_task, app.getString(R.string.add_sub_routines))
                contextMenuDialogFragment.hideMenuItemById(R.id.reschedule_activity)
                contextMenuDialogFragment.setItemText(R.id.edit_activity, app.getString(R.string.edit_ritual))

                if (!value.isCollaborator) {
                    contextMenuDialogFragment.setItemText(R.id.share_activity, app.getString(R.string.share_ritual))
                } else {
                    contextMenuDialogFragment.hideMenuItemById(R.id.share_activity)
                }
                // Daily routines cannot be deleted from this menu; the delete colour below is
                // still applied to the hidden item.
                contextMenuDialogFragment.hideMenuItemById(R.id.delete_activity)
            }

            if (value.isCollaborator) {
                contextMenuDialogFragment.hideMenuItemById(R.id.share_activity)
            }

            contextMenuDialogFragment.setItemTextColor(R.id.delete_activity, deleteItemColor)
            // With a null name the header title is left unset; the menu above is already
            // configured by then.
            contextMenuDialogFragment.headerTitle = value.name ?: return

        } else if (value is TaskOccurrence) {
            contextMenuDialogFragment.inflateMenu(R.menu.today_recurring_context, app)

            // Track performance is hidden only when the task exists and showTarget returns false
            // for it.
            if (value.task?.let { showTarget(it) } == false) {
                contextMenuDialogFragment.hideMenuItemById(R.id.track_performance)
            }
            if (value.task?.isCollaborator == true) {
                contextMenuDialogFragment.hideMenuItemById(R.id.share_activity)
            }
            if (value.isMissed) {
                contextMenuDialogFragment.hideMenuItemById(R.id.miss_this_occurrence)
            }
            contextMenuDialogFragment.headerTitle = value.task?.name ?: return
        }
    }

    /**
     * Shows two of the four actions: completed occurrences offer uncomplete and skip, skipped ones
     * offer complete and unskip, and all others offer complete and skip.
     */
    fun prepareSubItemTooltipMenu(subItemTooltipDialogFragment: SubItemTooltipDialogFragment, occurrence: TaskOccurrence) {

        subItemTooltipDialogFragment.objectInstance = occurrence

        subItemTooltipDialogFragment.inflateMenu(R.menu.tooltip_menu_recurring_sub_item, app)

        if (occurrence.isCompleted) {
            subItemTooltipDialogFragment.setItemVisibility(R.id.complete, false)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unComplete, true)
            subItemTooltipDialogFragment.setItemVisibility(R.id.skip, true)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unSkip, false)
        } else if (occurrence.isSkipped) {
            subItemTooltipDialogFragment.setItemVisibility(R.id.complete, true)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unComplete, false)
            subItemTooltipDialogFragment.setItemVisibility(R.id.skip, false)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unSkip, true)
        } else {
            subItemTooltipDialogFragment.setItemVisibility(R.id.complete, true)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unComplete, false)
            subItemTooltipDialogFragment.setItemVisibility(R.id.skip, true)
            subItemTooltipDialogFragment.setItemVisibility(R.id.unSkip, false)
        }
    }

    /**
     * Blocks while it checks the last build, and needs a current account plus both lists from
     * buildDataSetWork. When every to-do and every occurrence is completed, completedTasksCount is
     * reset to 0 and the congratulation dialog is shown. Since all is true on an empty list, a day
     * with no to-dos and no occurrences also shows it.
     */
    fun showMotivationBanner(fragmentManager: FragmentManager) {
        runBlocking {
            val account = Account.currentAccount() ?: return@runBlocking
            val accountSettingsManager = AccountSettingsManager(app, account)

            val tasks = (todoTasks ?: return@runBlocking)
            var title: String? = null
            var description: String? = null
            var icon: Int? = null

            if (tasks.all { it.status == "Completed" }) {
                val occurrencies = taskOccurrences ?: return@runBlocking
                if (occurrencies.all { it.isCompleted }) {
                    accountSettingsManager.completedTasksCount = 0
                    icon = R.drawable.ic_congratulation_tasks_completed_all
                    title = app.getString(R.string.congratulation)
                    description = app.getString(R.string.today_tasks_complete_banner_text)
                }
            }

            if (description != null)
                congratulationDialogFragment.show(fragmentManager, null, icon, title, description)
        }
    }

    /**
     * Replaces the stored calendar tasks with dataSet and rebuilds synchronously.
     */
    fun setCalendarTask(dataSet: List<Task>) {
        val account = Account.currentAccount()
        if (account == null || account.plan == null) {
            DAL.instance.accountManager.authorizedPlan
        }

        googleEventList.clear()
        googleEventList.addAll(dataSet)
        buildDataSet()
    }

    /**
     * Blocks until the appointment tag is added; hideGoogleEvents calls this once per unmatched
     * calendar task on every build.
     */
    internal fun addAppointmentTag(googleTask: Task) {
        runBlocking { addAppointmentTagWork(googleTask) }
    }

    private suspend fun addAppointmentTagWork(googleTask: Task) {
        googleTask.addAppointmentTag(googleTask, app)
    }

    /**
     * The sound plays only when the first settings row enables completionSound; the rate request
     * is made on every call regardless.
     */
    fun playAudioComplete(requireContext: Context) {
        settingsLiveData.value?.firstOrNull()?.apply {
            if (completionSound) {
                playCompleteAudio(requireContext)
            }
        }

        GooglePlay.requestRateApp()
    }

    /**
     * Reads the selected items of the tag filter section. With none selected, or no such section,
     * the list is returned as it is; otherwise a task stays when any of its tagIds is selected.
     * For example, selecting tags 3 and 8 keeps a task tagged [8] and drops an untagged one.
     */
    internal fun filterByTag(tagMenuItems: List<MenuItem>, taskList: List<Task>): List<Task> {
        val selectedTagIds = tagMenuItems.find { it.id.toInt() == R.id.popup_menu_today_group_tags_filter }
            ?.items
            ?.filter { it.isSelected }
            ?.map { it.id }

        return selectedTagIds?.takeIf { it.isNotEmpty() }?.run {
            taskList.filter { task -> task.tagIds.any { tag -> this.contains(tag) } }
        } ?: taskList
    }

    /**
     * True only when the tag filter section exists and has a selected item; a missing section
     * gives null, which is not false.
     */
    private fun isFilteredByTags(tagMenuItems: List<MenuItem>): Boolean {
        val isList = tagMenuItems.find { it.id.toInt() == R.id.popup_menu_today_group_tags_filter }
            ?.items
            ?.filter { it.isSelected }
            ?.map { it.id }
            ?.isNullOrEmpty()

        return isList == false
    }

    /**
     * Filtering counts as active when fewer than all items of the display-events group are
     * selected, e.g. 2 of 3; a missing group gives false.
     */
    private fun isFilteredByEventType(displayOptions: List<MenuItem>): Boolean {
        val displayEventsMenu = displayOptions.find {
            it.id.toInt() == R.id.display_options_today_group_display_events
        } ?: return false

        val selectedEventTypes = displayEventsMenu.items
            .filter { it.isSelected }
            .map { it.id }

        return displayEventsMenu.items.size != selectedEventTypes.size
    }

    /**
     * Needs both menus to be loaded; otherwise isFilteredLiveData keeps its old value.
     */
    fun checkFiltered() {
        val tagMenuItems = filterByTagLiveData.value ?: return
        val displayOptions = displayOptionsLiveData.value ?: return

        val isFilteredByTags = isFilteredByTags(tagMenuItems)
        val isFilteredByEventType = isFilteredByEventType(displayOptions)

        isFilteredLiveData.value = isFilteredByTags || isFilteredByEventType
    }

    /**
     * Makes one menu item per tag, with the tag's objectId as id and identifier and an empty title
     * for a null name, then hands them to the tag filter section.
     */
    private fun noteTagBuildData() {
        val list = tagLiveData.value ?: return

        val itemList = mutableListOf<MenuItem>()

        list.forEach { tag ->
            val title = tag.name ?: ""

            itemList.add(
                MenuItem(
                    id = tag.objectId,
                    identifier = tag.objectId.toString(),
                    title = title
                )
            )
        }

        menuTagsManager.addItemsToSection(R.id.popup_menu_today_group_tags_filter, itemList, false)
    }

    /**
     * Deselects every tag filter item, saves that state, reloads the menu and rebuilds at once.
     */
    fun clearAllFilters() {
        val filterByTagList = filterByTagLiveData.value ?: return
        val filterByTagMenuItems = filterByTagList.find { it.id.toInt() == R.id.popup_menu_today_group_tags_filter }
            ?: return

        filterByTagMenuItems.items.forEach { it.isSelected = false }

        menuTagsManager.saveCurrentState(filterByTagMenuItems)
        menuTagsManager.reloadData()

        buildDataSet()
    }

    /**
     * Counts the non-recurring tasks of the first stage, so templates are excluded; 0 until that
     * stage is loaded.
     */
    fun todoCount() =
            taskDataSetLiveData.value?.filterNot { it.isRecurring }?.count() ?: 0
    /**
     * Counts scheduled routine tasks that are not sub-routines.
     */
    fun recurringCount() = taskDataSetLiveData.value?.filter {
        it.activityType == ActivityType.Routine && it.isScheduled && !it.isSubRoutine
    }?.count() ?: 0
    /**
     * Counts major goals and goals that have a parent.
     */
    fun goalsCount() =
            goalLiveData.value?.filter { it.isMajor || it.parentObjectId > 0 }?.count() ?: 0
    fun diaryCount() = diaryLiveData.value?.count() ?: 0
    /**
     * Only the last expression, isDailyRoutine, decides the count; the isRecurring line has no
     * effect.
     */
    fun dailyRoutinesCount() = taskLiveData.value?.count {
        it.isRecurring
        it.isDailyRoutine
    } ?: 0

    /**
     * Walks every shown item and adds to plan and fact. It skips read-only tasks and, when the
     * target is today, tasks marked isMissedToDo. A daily routine adds one to fact per completed
     * sub-routine occurrence and one to plan per unskipped one. Other items add their completions
     * and get partial credit from sub-tasks, taken from the occurrence or else from the task's
     * subTasksList. The result is fact / plan, or 0 when plan is 0.
     */
    internal fun dailyPerformancePercent() {
        val todayDataSet = dataSetLiveData.value?.values ?: mutableListOf()
        val isToday = targetDateLiveData.value?.let { isToday(it) } ?: false

        var total = 0F
        var plan = 0F
        var fact = 0F

        val plannerReminders = mutableListOf<Any>()
        todayDataSet.forEach {
            plannerReminders.addAll(it)
        }

        plannerReminders.forEach {
            val task: Task? = when {
                it is Task -> {
                    it
                }
                it is TaskOccurrence -> {
                    it.task
                }
                else -> {
                    null
                }
            }

            val occurrence = if (it is TaskOccurrence) it else null

            task?.let {
                val subTasks = occurrence?.subTasks ?: it.subTasksList.orEmpty()

                if ((if (isToday) !it.isMissedToDo else true) && !it.isReadOnly) {

                    if (it.isDailyRoutine) {
                        it.occurrences.forEach { occurrence ->

                            if (occurrence.isCompleted) {
                                fact++
                            }
                            if (!occurrence.isSkipped) {
                                plan++
                            }
                        }
                    } else {
                        // For a multi-repeat occurrence, completions count up to perDayFrequency
                        // and plan grows by the frequency. While repetitions remain, completed
                        // sub-tasks add completed / (sub-tasks + 1). For example, frequency 3 with
                        // one completion and 2 of 3 sub-tasks done gives fact 1 + 2/4 = 1.5
                        // against plan 3.
                        if (occurrence?.repeatsMoreThanOncePerDay == true) {
                            fact += min(occurrence.completionCount, occurrence.perDayFrequency)
                            plan += occurrence.perDayFrequency
                            if (subTasks.isNotEmpty()) {
                                val toDo = occurrence.perDayFrequency - occurrence.completionCount
                                if (toDo > 0) {
                                    var factSubTask = 0F

                                    subTasks.forEach {
                                        if (it.isCompleted) {
                                            factSubTask++
                                        }
                                    }

                                    //sum of the achieved progress of the task of all sub tasks
                                    fact += (factSubTask / (subTasks.size.toDouble() + 1)).toFloat()
                                }
                            }
                        } else {
                            // For a single item, completion adds 1. Otherwise sub-tasks give
                            // partial credit with the same + 1 denominator, so 3 of 3 done gives
                            // 0.75, below a full completion. Plan grows by 1 either way.
                            if (occurrence?.isCompleted ?: it.isCompleted) {
                                fact++
                            } else {

                                if (subTasks.isNotEmpty()) {
                                    var factSubTask = 0F

                                    subTasks.forEach {
                                        if (it.isCompleted) {
                                            factSubTask++
                                        }
                                    }

                                    //sum of the achieved progress of the task of all sub tasks
                                    fact += (factSubTask / (subTasks.size.toDouble() + 1)).toFloat()
                                }
                            }
                            plan++
                        }
                    }
                }
            }
        }

        total = if (plan > 0F) fact / plan else total

        dailyPerformanceLiveData.value = total
    }

    /**
     * The first call publishes points without the analytics value. For example, a first total of
     * 12 sets only pointsInfoLiveData to 12; a later 15 sets both; another 15 sets neither.
     */
    internal fun dailyPerformancePoints() {
        val accomplishments = calculateAccomplishments()
        if (pointsCalculated && dailyPoints != accomplishments.points) {

            sendFirebaseAnalytics.value = accomplishments.points
        }
        pointsCalculated = true
        if (dailyPoints != accomplishments.points) {
            dailyPoints = accomplishments.points
            pointsInfoLiveData.value = accomplishments.points
        }
    }

    /**
     * Counts the last 14 days, since the window starts at midnight 13 days ago. Completed goals
     * that are major or have a parent count, with child goals as minors. Non-template, non-routine
     * tasks dated in the window count when completed. Occurrences dated in the window add
     * completionCount when they repeat more than once a day, else 1 when completed. Points are 50
     * per major goal, 20 per minor goal and 1 per completion, so 1 major, 2 minors and 7
     * completions give 97.
     */
    fun calculateAccomplishments(): Accomplishments {
        var goalsMinors = 0

        val startDate = removeTime(Date())?.addDays(-13) ?: Date()
        val goalsMajors =
                goalLiveData.value?.filter { (it.isMajor || it.parentObjectId > 0) }
                    ?.run {
                        filter {
                            it.status == "Completed" && checkGoalCompletedDate(it, startDate)
                        }.run {
                            var majorGoalsCount = 0
                            var minorGoalsCount = 0
                            // A goal with a parent counts as minor and any other counted goal as
                            // major; only the major count is the value of this expression.
                            forEach { if (it.parentObjectId > 0) minorGoalsCount++ else majorGoalsCount++ }
                            goalsMinors = minorGoalsCount
                            majorGoalsCount
                        }
                    } ?: 0

        val allTasks = taskLiveData.value?.let { Task.filterNotShowDailyRoutines(Task.filterNotShowTemplate(it)) }
        val tasks = allTasks?.filter { checkTaskCompletedDate(it, startDate) }
        val occurrences =
            getOccurrences(occurrenceLiveData.value as MutableList<TaskOccurrence>, startDate).also {
                // Links each occurrence to its task by id before counting.
                it.forEach { occurrence ->
                    allTasks?.forEach { task ->
                        if (occurrence.taskId == task.objectId) {
                            occurrence.task = task
                        }
                    }
                }
            }

        var completedTasksOcurrence = tasks?.filter { it.isCompleted }?.size ?: 0
        occurrences.forEach { occurrence ->
            if (occurrence.repeatsMoreThanOncePerDay) {
                completedTasksOcurrence += occurrence.completionCount
            } else {
                if (occurrence.isCompleted) {
                    completedTasksOcurrence++
                }
            }
        }

        val points = goalsMajors * 50 + goalsMinors * 20 + completedTasksOcurrence

        return Accomplishments(goalsMajors, goalsMinors, completedTasksOcurrence, points)
    }

    /**
     * Uses the task's date; a task without a date never counts.
     */
    private fun checkTaskCompletedDate(task: Task, date: Date): Boolean {
        return if (task.date != null) {
            task.date?.time!! >= date.time
        } else false
    }

    /**
     * Compares completedDate with the window start; goals without one never count.
     */
    private fun checkGoalCompletedDate(goal: Goal, date: Date): Boolean {
        return if (goal.completedDate != null) {
            goal.completedDate?.time!! >= date.time
        } else false
    }

    /**
     * Keeps occurrences dated at or after date; a null list gives an empty result, and undated
     * occurrences are skipped.
     */
    private fun getOccurrences(taskOccurrences: List<TaskOccurrence>?, date: Date): List<TaskOccurrence> {
        val filterOccurrenses: MutableList<TaskOccurrence> = mutableListOf()
        taskOccurrences?.forEach {
            val occurrenceDate = it.date
            if (occurrenceDate != null && occurrenceDate.time >= date.time) {
                filterOccurrenses.add(it)
            }
        }
        return filterOccurrenses
    }

}
