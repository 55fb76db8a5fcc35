/*
 * Builds chart data for weekly, monthly and yearly goal statistics from seven live database
 * streams. Any stream change feeds goalsDataSetLiveData, which rebuilds goals with their type,
 * unit, share objects, image and completeness. That mediator in turn feeds dataSetLiveData, which
 * fills three cached lists of adapter models and posts the list for the selected tab. initialize
 * must run before anything is posted, and changeGoalStatsDays switches tabs by reusing the cached
 * lists when they are non-empty. The caches, tempProgress, selectedGoalStatsType and goalId are
 * shared state between these steps.
 */
package com.dorsafen.goalswizard.ui.main.goals.stats

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.dorsafen.goalswizard.R
import com.dorsafen.goalswizard.datamodels.GoalStatsAdapterModel
import com.dorsafen.goalswizard.datamodels.MenuManager
import com.dorsafen.goalswizard.ui.getAllDatesForGoal
import com.dorsafen.goalswizard.ui.statsForDates
import com.dorsafen.goalswizard.wizard.YearlyStatsObject
import com.dorsafen.goalswizard.wizard.database.models.File
import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.GoalType
import com.dorsafen.goalswizard.wizard.database.models.ShareObject
import com.dorsafen.goalswizard.wizard.database.models.Task
import com.dorsafen.goalswizard.wizard.database.models.Unit
import com.dorsafen.goalswizard.wizard.removeTime
import com.dorsafen.goalswizard.wizard.toDate
import com.dorsafen.goalswizard.wizard.toStringFormat
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.runBlocking

class GoalStatsViewModel(app: Application): AndroidViewModel(app) {
    /**
     * A value of 0 selects every major goal that has no parent; any other value selects only the
     * goal with that objectId.
     */
    private var goalId: Long = 0

    /**
     * sortList reads the current value of this menu's live data each time a data set is built, so
     * the selected sort item sets the order of every tab.
     */
    val menuManager = MenuManager(app, R.menu.display_options_goals)
    val displayOptionsLiveData = menuManager.menuLiveData

    /**
     * Corner size in pixels, passed to toBitmap for each goal image.
     */
    private val imageCornerSize = app.resources.getDimensionPixelSize(R.dimen.image_view_corners)

    private val goalLiveData: LiveData<List<Goal>> = Goal.getLive()
    private val taskLiveData: LiveData<List<Task>> = Task.getLive()
    private val unitLiveData: LiveData<List<Unit>> = Unit.getLive()
    private val fileLiveData: LiveData<List<File>> = File.getLive()
    private val goalTypeLiveData: LiveData<List<GoalType>> = GoalType.getLive()
    private val shareObjectLiveData: LiveData<List<ShareObject>> = ShareObject.getLive()
    private val goalProgressLiveData: LiveData<List<GoalProgress>> = GoalProgress.getLive()

    /**
     * Holds the goals after relations and completeness are attached; buildDataSet reads its value
     * rather than goalLiveData.
     */
    private val goalsDataSetLiveData = MediatorLiveData<List<Goal>>()

    /**
     * The three caches are cleared and refilled together in buildDataSet, with one model per
     * selected goal. initData posts these same list instances when they are non-empty.
     */
    private val weeklyStatsViewModels = ArrayList<GoalStatsAdapterModel>()
    private val monthlyStatsViewModels = ArrayList<GoalStatsAdapterModel>()
    private val yearlyStatsViewModels = ArrayList<GoalStatsAdapterModel>()

    /**
     * The list for the currently selected tab, observed by the UI.
     */
    val dataSetLiveData = MediatorLiveData<List<GoalStatsAdapterModel>>()

    // When the target type is discrete, this is a temporary variable that stores
    // the current progress of the goal
    var tempProgress = 0.0

    /**
     * Matched against "Weekly", "Monthly" and "Yearly"; any other value maps to the week tab in
     * initialize.
     */
    var selectedGoalStatsType = "Weekly"

    //region Init

    fun initialize(goalId: Long = 0) {
        // Each removeSource before addSource lets initialize run more than once, because
        // MediatorLiveData throws when the same source is added again with a different observer
        // lambda.
        this.goalId = goalId

        goalsDataSetLiveData.removeSource(goalLiveData)
        // Every stream triggers the same full rebuild; buildGoalsWithRelations does nothing until
        // all seven streams have a value.
        goalsDataSetLiveData.addSource(goalLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(goalTypeLiveData)
        goalsDataSetLiveData.addSource(goalTypeLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(goalProgressLiveData)
        goalsDataSetLiveData.addSource(goalProgressLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(taskLiveData)
        goalsDataSetLiveData.addSource(taskLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(unitLiveData)
        goalsDataSetLiveData.addSource(unitLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(shareObjectLiveData)
        goalsDataSetLiveData.addSource(shareObjectLiveData) { buildGoalsWithRelations() }
        goalsDataSetLiveData.removeSource(fileLiveData)
        goalsDataSetLiveData.addSource(fileLiveData) { buildGoalsWithRelations() }


        // The tab is resolved from selectedGoalStatsType at each emission, so a tab chosen earlier
        // is kept when the data later changes.
        dataSetLiveData.removeSource(goalsDataSetLiveData)
        dataSetLiveData.addSource(goalsDataSetLiveData) {   buildDataSet(
            when(selectedGoalStatsType) {
                "Monthly" -> GoalStatsTab.MONTH
                "Yearly" -> GoalStatsTab.YEAR
                else -> GoalStatsTab.WEEK
            }
        ) }
    }

    private fun buildDataSet(goalStatsTab: GoalStatsTab) {
        // Nothing is posted until both the enriched goals and the progress list have loaded.
        val goals = goalsDataSetLiveData.value ?: return
        val goalProgressList = goalProgressLiveData.value ?: return

        weeklyStatsViewModels.clear()
        monthlyStatsViewModels.clear()
        yearlyStatsViewModels.clear()

        // Year labels do not depend on the goal, so they are computed once and shared by every
        // yearly model.
        val datesForYearly = getDatesForYear()

        val goalsWithTargetValue = ArrayList<Goal>()

        if (goalId != 0L) {
            val goal = goals.firstOrNull { it.objectId == goalId }
            if (goal != null) {
                goalsWithTargetValue.add(goal)
            }
        } else {
            goals.forEach { goal ->
                if (goal.isMajor && goal.parentObjectId == 0L) {
                    goalsWithTargetValue.add(goal)
                }
            }
        }

        // Goals whose status string is "Completed" or "On Hold" get no chart in any tab.
        val goalsWithTargetValueFiltered =
            goalsWithTargetValue.filter { it.status != "Completed" && it.status != "On Hold" }

        goalsWithTargetValueFiltered.forEach { goal ->
            val goalProgress = goalProgressList.filter { it.goalId == goal.objectId }.sortedBy { it.date }

            // Weekly and monthly use the same stats list, and getStatsViewModel keeps only the
            // last 7 or 31 values from it.
            val statsForDates = statsForDates(getAllDatesForGoal(goal, goalProgress), goal, goalProgress)
            val mutableListYearlyStats = statsForYearly(goal, goalProgress).toMutableList()

            // Label lists are built newest first, so they are reversed to match the stats order.
            weeklyStatsViewModels.add(
                getStatsViewModel(
                    goal,
                    statsForDates,
                    getLabelsData(true).reversed(),
                    "Weekly"
                )
            )
            monthlyStatsViewModels.add(
                getStatsViewModel(
                    goal,
                    statsForDates,
                    getLabelsData().reversed(),
                    "Monthly"
                )
            )
            yearlyStatsViewModels.add(
                getStatsViewModel(
                    goal,
                    mutableListYearlyStats,
                    datesForYearly.reversed(),
                    "Yearly"
                )
            )
        }

        // Each tab is ordered separately by the same menu selection.
        sortList(weeklyStatsViewModels)
        sortList(monthlyStatsViewModels)
        sortList(yearlyStatsViewModels)

        // postValue delivers the list on the main thread later, so the last post made before
        // delivery wins.
        dataSetLiveData.postValue(
            when (goalStatsTab) {
                GoalStatsTab.WEEK -> weeklyStatsViewModels
                GoalStatsTab.MONTH -> monthlyStatsViewModels
                GoalStatsTab.YEAR -> yearlyStatsViewModels
            }
        )
    }

    //endregion

    //region Data Set

    private fun buildGoalsWithRelations() = runBlocking {
        // The function exits without posting if any of the seven streams is still null.
        // runBlocking lets the suspend completeness call run inside this observer, blocking its
        // thread until it finishes.
        val goals = goalLiveData.value ?: return@runBlocking
        val goalTypes = goalTypeLiveData.value ?: return@runBlocking
        val goalProgressList = goalProgressLiveData.value ?: return@runBlocking
        val units = unitLiveData.value ?: return@runBlocking
        val shareObjects = shareObjectLiveData.value ?: return@runBlocking
        val files = fileLiveData.value ?: return@runBlocking
        val tasks = taskLiveData.value ?: return@runBlocking

        val tasksFiltered = Task.filterNotShowTemplate(tasks)

        val goalsWithRelations = ArrayList<Goal>()
        // A goal is kept if it is major, or if it is not default and its typeId matches a known
        // goal type. The kept Goal objects from goalLiveData are mutated in place.
        goals.forEach { goal ->
            if (goal.isMajor || goalTypes.any { it.objectId == goal.typeId && !goal.isDefault }) {
                goal.goalType = goalTypes.firstOrNull { it.objectId == goal.typeId }
                goal.initUnit(units)
                goal.shareObjects = shareObjects.filter {
                    it.modelId == goal.objectId && it.modelType == "goal"
                }.toMutableList()

                // If several files are linked to the goal, the last one in the list is used; with
                // none, image and imageFile become null.
                val file = files.lastOrNull { it.modelType == "goal" && it.modelId == goal.objectId }
                goal.imageFile = file
                goal.image = file?.toBitmap(this@GoalStatsViewModel.imageCornerSize)

                calculateCompleteness(goal, goals, tasksFiltered, goalProgressList)

                goalsWithRelations.add(goal)
            }
        }

        goalsDataSetLiveData.postValue(goalsWithRelations)
    }

    /**
     * Collects the goal's direct children, the tasks of the goal and of those children (not deeper
     * descendants), and the goal's own progress entries, then hands them to the package-level
     * calculation.
     */
    private suspend fun calculateCompleteness(goal: Goal, goals: List<Goal>, tasks: List<Task>, progress: List<GoalProgress>) {
        val children = goals.filter { it.parentObjectId == goal.objectId }
        val descendantTasks = ArrayList<Task>()
        descendantTasks.addAll(tasks.filter { it.goalId == goal.objectId })
        children.forEach { childGoal ->
            descendantTasks.addAll(tasks.filter { it.goalId == childGoal.objectId })
        }
        val progressList = progress.filter { it.goalId == goal.objectId }
        // The call is qualified so it reaches the package-level function and not this member of
        // the same name.
        com.dorsafen.goalswizard.wizard.calculateCompleteness(goal, children, descendantTasks, progressList)
    }

    //endregion

    //region Getting labels

    private fun getLabelsData(isWeek: Boolean = false): List<String> {
        // Produces seven labels, newest first.
        val labels = ArrayList<String>()
        val calendar = Calendar.getInstance()
        for (i in 0..6) {
            // The day is read before the calendar moves, so each label names the date at that
            // step.
            val day = calendar[Calendar.DAY_OF_MONTH].toString()
            // Week mode gives the day names for today and the six days before it.
            if (isWeek) {
                // format should return a string based on the current day: 'Mon', 'Tue', etc ...
                removeTime(calendar.time)?.let { labels.add(it.toStringFormat("EEE")) }
                calendar.add(Calendar.DATE, -1)
            } else {
                // Month mode steps back five days at a time, covering 30 days. For example, from
                // the 20th it gives 20, 15, 10 and 5, then continues into the previous month. Only
                // the oldest label gets its month name in front.
                if (i == 6) {
                    labels.add(calendar.time.toStringFormat("MMM") + " " + day)
                } else {
                    labels.add(day)
                }
                calendar.add(Calendar.DATE, -5)
            }
        }
        return labels
    }

    private fun getDatesForYear(): List<String> {
        val calendar = Calendar.getInstance()
        val array = ArrayList<String>()
        // Produces five "MMM yyyy" labels three months apart, newest first, so they span the
        // current month back to the same month a year earlier.
        for (i in 0..4) {
            val month = calendar.time.toStringFormat("MMM")
            val year = calendar.time.toStringFormat("yyyy")
            array.add("$month $year")
            calendar.add(Calendar.MONTH, -3)
        }
        return array
    }

    //endregion

    //region Stats for yearly

    /*
    We populate a list of size is the number of month of our yearly stats
    */
    private fun statsForYearly(goal: Goal, goalProgressList: List<GoalProgress>): List<Int> {
        // The start is the earlier of goal.startingDate and the first progress date. An empty list
        // comes back if neither exists, if today cannot be computed, or if the start lies after
        // today.
        val calendar = Calendar.getInstance()
        val statsArray = ArrayList<Int>()
        var startingDate = goal.startingDate
        if (goalProgressList.isNotEmpty()) {
            val startingDateResult = goalProgressList[0].date?.toDate()
            if(startingDateResult != null && (startingDate == null|| startingDateResult.before(startingDate))){
                startingDate = startingDateResult
            }
        }
        if(startingDate == null) {
            return statsArray
        }else {
            val currentDate = removeTime(calendar.time) ?: return statsArray
            if(startingDate.after(currentDate)){
                return statsArray
            }
        }

        // This calendar is reused, first to split the start into year and month and later to split
        // each progress date.
        calendar.time = startingDate
        val startingYearWithTime = calendar[Calendar.YEAR]
        val startingMonthWithTime = calendar[Calendar.MONTH]
        // The reversed list is indexed below, and the discrete branch reads entry i-1 as the
        // preceding month.
        val numberOfMonths = 13
        // Start the stats from starting point

        val yearlyStatsObjects =
            YearlyStatsObject.yearlyStatsObjectsWithNumberOfMonths(numberOfMonths).reversed()
        // Discrete goals are shown as a running total, with months before the start set to 0. The
        // first counted month starts from startingPoint and each later month starts from the entry
        // before it. Amounts dated in that month are then added, or subtracted when startingPoint
        // exceeds quantitativeTarget. For example, startingPoint 10 with amounts 5 and 3 gives 18,
        // and a next month with 4 gives 22.
        if (goal.targetType == "discrete") {
            var isFirst = true
            for ((i, item) in yearlyStatsObjects.withIndex()) {
                //fill monthly stats before the starting date with 0
                if (item.year > startingYearWithTime ||
                    (item.year == startingYearWithTime && item.month >= startingMonthWithTime)
                ) {
                    val previousValue: Double?
                    if (isFirst) {
                        previousValue = goal.startingPoint
                        isFirst = false
                    } else {
                        previousValue = yearlyStatsObjects[i - 1].value?.toDouble()
                    }
                    // tempProgress is reset for each month, and the previous value is an Int, so
                    // fractions are dropped month by month.
                    tempProgress = previousValue ?: 0.0
                    goalProgressList.forEach { goalProgress ->
                        val amount = goalProgress.amount
                        val date = goalProgress.date?.toDate()

                        if (date != null) {
                            calendar.time = date
                            val year = calendar[Calendar.YEAR]
                            if (calendar[Calendar.MONTH] == item.month && year == item.year) {
                                if (previousValue != null) {
                                    if (goal.startingPoint > goal.quantitativeTarget) {
                                        tempProgress -= amount
                                    } else {
                                        tempProgress += amount
                                    }
                                }
                            }
                        }
                    }
                    item.value = tempProgress.toInt()
                } else {
                    item.value = 0
                }
            }
        } else {
            // In the non-discrete branch, each month is the average of its positive amounts,
            // truncated to Int. The first counted month also averages in startingPoint, unless a
            // positive entry falls exactly on startingDate. For example, startingPoint 10 with
            // amounts 20 and 30 gives (20+30+10)/3 = 20.
            var previousValue: Int? = null
            for (item in yearlyStatsObjects) {
                //fill monthly stats before the starting date with 0
                if (item.year > startingYearWithTime ||
                    (item.year == startingYearWithTime && item.month >= startingMonthWithTime)
                ) {
                    var totalValue = 0
                    var totalValueProgress = 0.0
                    var sumTotalComparisons = true
                    goalProgressList.forEach { goalProgress ->
                        val amount = goalProgress.amount
                        val dateStr = goalProgress.date
                        val date = dateStr?.toDate()
                        if (date != null) {
                            calendar.time = date
                            val year = calendar[Calendar.YEAR]

                            if (calendar[Calendar.MONTH] == item.month && year == item.year) {
                                if (amount > 0) {
                                    totalValueProgress += amount
                                    totalValue += 1

                                    // Date equality compares millisecond values, so only an entry
                                    // at exactly the starting instant suppresses the
                                    // startingPoint.
                                    if (previousValue == null && date == startingDate) {
                                        sumTotalComparisons = false
                                    }
                                }
                            }
                        }
                    }
                    if (previousValue == null && sumTotalComparisons && goal.startingPoint > 0) {
                        totalValueProgress += goal.startingPoint
                        totalValue += 1
                    }
                    // Here previousValue only marks that the first counted month is done.
                    previousValue = totalValueProgress.toInt()
                    totalValue = if (totalValue > 0) {
                        (totalValueProgress / totalValue).toInt()
                    } else {
                        totalValueProgress.toInt()
                    }
                    item.value = totalValue
                } else {
                    item.value = 0
                }
            }
        }

        // Months whose value is still null are counted as 0.
        yearlyStatsObjects.forEach { yearlyStatsObject ->
            statsArray.add(yearlyStatsObject.value ?: 0)
        }

        // Fill months without a value by interpolating between the neighbouring non-zero values
        for (i in statsArray.indices) {
            // For non-discrete goals, each run of zeros after a positive value is filled linearly
            // up to the next positive value, using integer division. For example, [0,10,0,0,40]
            // becomes [0,10,20,30,40]. Leading zeros stay, and so do trailing zeros with no later
            // positive value.
            if (goal.targetType != "discrete" && i > 0 && statsArray[i - 1] > 0) {
                for (k in i until statsArray.size) {
                    if (statsArray[k] == 0) {
                        val indexMinus1 = statsArray[k - 1]
                        // A zero on the left means the gap before it could not be filled, so the
                        // scan stops.
                        if (indexMinus1 == 0) {
                            break
                        }
                        for (j in k until statsArray.size) {
                            if (statsArray[j] > 0) {
                                val indexPlusN = statsArray[j]

                                val minValue = min(indexMinus1, indexPlusN)
                                val maxValue = max(indexMinus1, indexPlusN)
                                val difference = abs(indexPlusN - indexMinus1)

                                (k until j).forEach { n ->
                                    if (indexPlusN > indexMinus1) {
                                        // For a gap from k to j, position n gets (n-k+1)/(j-k+1)
                                        // of the difference added to the lower end. A falling gap,
                                        // such as [40,0,0,10], becomes [40,30,20,10].
                                        statsArray[n] = ((n - k + 1) * difference / (j - k + 1)) + minValue
                                    } else if (indexPlusN < indexMinus1) {
                                        statsArray[n] = maxValue - (n - k + 1) * difference / (j - k + 1)
                                    } else {
                                        statsArray[n] = minValue
                                    }
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
        return statsArray
    }

    //endregion

    //region Stats List View Model

    private fun getStatsViewModel(goal: Goal, stats: List<Int>, labels: List<String>, statsType: String): GoalStatsAdapterModel {
        // Zeros count for the maximum but not for the minimum, so empty months do not drag the
        // minimum down.
        var minValue = Integer.MAX_VALUE
        var maxValue = 0

        // Weekly keeps the last 7 values and monthly keeps the last 31, while yearly passes the
        // whole list of 13 values or an empty list.
        var dub_stats = stats
        when (statsType) {
            "Weekly" ->  dub_stats = stats.takeLast(7)
            "Monthly" ->  dub_stats = stats.takeLast(31)
        }

        dub_stats.forEach { value ->
            if (value > maxValue)
                maxValue = value
        }

        dub_stats.forEach { value ->
            if (value > 0 && value < minValue)
                minValue = value
        }

        // Set min value to 0 if there is no item, as minValue will be MAX_VALUE in that case
        if (minValue == Int.MAX_VALUE)
            minValue = 0

        // The same Goal is passed for weekly, monthly and yearly in that order, so after
        // buildDataSet this flag reflects the yearly list.
        goal.statsListIsNotEmpty = dub_stats.isNotEmpty()

        return GoalStatsAdapterModel(
            goal,
            ArrayList(dub_stats),
            ArrayList(labels),
            maxValue,
            minValue,
            statsType
        )
    }

    /**
     * Any other string still updates selectedGoalStatsType, but nothing is posted.
     */
    fun changeGoalStatsDays(goalStatsType: String) {
        selectedGoalStatsType = goalStatsType
        when(selectedGoalStatsType) {
            "Weekly" ->  initData(GoalStatsTab.WEEK)
            "Monthly" ->  initData(GoalStatsTab.MONTH)
            "Yearly" ->  initData(GoalStatsTab.YEAR)
        }
    }

    private fun initData(goalStatsTab: GoalStatsTab) {
        val dataSet = when (goalStatsTab) {
            GoalStatsTab.WEEK -> weeklyStatsViewModels
            GoalStatsTab.MONTH -> monthlyStatsViewModels
            GoalStatsTab.YEAR -> yearlyStatsViewModels
        }
        // An empty cache is rebuilt, for example when no goal qualified or no build has run yet;
        // buildDataSet still posts nothing if the data has not loaded.
        if (dataSet.isNotEmpty()) {
            dataSetLiveData.postValue(dataSet)
        } else {
            buildDataSet(goalStatsTab)
        }
    }

    //endregion

    //region Sorting

    private fun sortList(dataSet: MutableList<GoalStatsAdapterModel>) {
        // If the menu, the sort group or a selected item is missing, the order is left unchanged.
        val displayOptions = displayOptionsLiveData.value ?: return
        val sortGroup = displayOptions.firstOrNull {
            it.id == R.id.display_options_goals_group_sort.toLong()
        } ?: return
        val item = sortGroup.items.firstOrNull { it.isSelected } ?: return
        when (item.id.toInt()) {
            R.id.display_options_goals_group_sort_item_target_date -> {
                // sortBy and sortByDescending are stable, so goals with equal keys keep their
                // earlier order, and sortBy puts null keys first.
                if (dataSet.size > 1) {
                    dataSet.sortBy { it.goal.targetDate }
                }
            }
            R.id.display_options_goals_group_sort_item_starting_date -> {
                if (dataSet.size > 1) {
                    dataSet.sortBy { it.goal.startingDate }
                }
            }
            R.id.display_options_goals_group_sort_item_progress -> {
                if (dataSet.size > 1) {
                    dataSet.sortByDescending { it.goal.progress }
                }
            }
            R.id.display_options_goals_group_sort_item_category -> {
                if (dataSet.size > 1) {
                    dataSet.sortBy { it.goal.category }
                }
            }
            R.id.display_options_goals_group_sort_item_custom -> {
                if (dataSet.size > 1) {
                    dataSet.sortBy { it.goal.customOrder }
                }
            }
        }
    }

    //endregion
}
