/*
 * Checks the period arithmetic behind the to-do stats and the habit tracking history. Stored tasks
 * and occurrences are fed straight into the view models, and no screen is launched. The to-do test
 * observes its view model until all three pages arrive, then reads the week and month pages. The
 * tracking test initializes its view model with a habit id and reads the per-period summary at
 * once.
 */
package com.dorsafen.goalswizard.habits

import androidx.lifecycle.Observer
import com.dorsafen.goalswizard.AppLauncher
import com.dorsafen.goalswizard.habits.HabitsTestSupport.daily
import com.dorsafen.goalswizard.habits.HabitsTestSupport.occurrence
import com.dorsafen.goalswizard.habits.HabitsTestSupport.toDo
import com.dorsafen.goalswizard.habits.HabitsTestSupport.waitUntil
import com.dorsafen.goalswizard.ui.main.activities.ActivityStatePagePosition
import com.dorsafen.goalswizard.ui.main.activities.stats.pw.ActivityViewStateModel
import com.dorsafen.goalswizard.ui.main.activities.stats.swgw.todo.ToDoStatsViewModelSWGW
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryType
import com.dorsafen.goalswizard.ui.main.habits.tracking.trakinghistory.TrackingHistoryViewModel
import com.dorsafen.goalswizard.wizard.database.models.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The periods the stats and the tracking history count over. */
@RunWith(RobolectricTestRunner::class)
class PeriodRulesTest {

    @Before
    fun emptyDatabase() {
        AppLauncher.emptyDatabase()
        AppLauncher.signIn()
    }

    @Test
    fun toDoStatsCountAToDoOfTenDaysAgoInTheMonthOnly() {
        toDo("Call Ann", 0, completed = true)
        toDo("Book flight", 10, completed = true)
        toDo("Fix bike", 10, completed = false)
        val pages = mutableMapOf<Int, List<ActivityViewStateModel>>()
        val viewModel = ToDoStatsViewModelSWGW(AppLauncher.context as android.app.Application)
        // The view model has no tasks to count until it is given this source.
        viewModel.addTaskSource(Task.live)
        // Each emission pairs a page index with its entries; the map keeps the latest per page,
        // and observeForever needs no lifecycle owner.
        viewModel.dataSetLiveData.observeForever(Observer { pages[it.first] = it.second })

        assertTrue(waitUntil { pages.size == 3 })
        val week = pages.getValue(ActivityStatePagePosition.Week.ordinal).map { it.labelText.toString() }
        val month = pages.getValue(ActivityStatePagePosition.Month.ordinal)
        assertEquals(7, week.size)
        // The first week entry is today, holding its one completed to-do.
        assertEquals("1 / 1 activities", week.first())
        // The to-dos of ten days ago fall outside the seven week entries.
        assertTrue(week.none { it == "1 / 2 activities" })
        assertEquals(30, month.size)
        // Entry 10 is ten days back: two to-dos with one completed give 1 / 2 and 50 percent.
        assertEquals("1 / 2 activities", month[10].labelText.toString())
        assertEquals(50, month[10].percent)
    }

    @Test
    fun trackingHistoryTotalsEachPeriodAndLeavesSkippedDaysOutOfTheShare() {
        // Daily from 10 days back, target 2: done today (2) and 8 days ago (3), skipped yesterday.
        val water = daily("Drink water", daysAgo = 10, habit = true, target = 2.0)
        occurrence(water, 0, "Completed", 2.0)
        occurrence(water, 1, "Skipped")
        occurrence(water, 8, "Completed", 3.0)
        val viewModel = TrackingHistoryViewModel()

        viewModel.initialize(water.objectId, false)

        // Read right after initialize with no wait, so the test relies on the data source being
        // set synchronously.
        val periods = viewModel.dataSource.value!!.single().second.toMap()
        // Week: 7 days, one skipped, one done; month: 11 scheduled days, one skipped, two done.
        assertEquals("2", periods.getValue(TrackingHistoryType.Week).lastPeriodValue)
        // Only today's 2 falls in the last week, since eight days ago is outside it; one done of
        // the six days left after the skip is 16.7%, expected as 16%.
        assertEquals("16%", periods.getValue(TrackingHistoryType.Week).totalProgressValue)
        // The month sums 2 and 3 to 5, and two done of the ten days left after the skip gives 20%.
        assertEquals("5", periods.getValue(TrackingHistoryType.Month).lastPeriodValue)
        assertEquals("20%", periods.getValue(TrackingHistoryType.Month).totalProgressValue)
        // The year total equals the month's, as every occurrence lies within the last 11 days.
        assertEquals("5", periods.getValue(TrackingHistoryType.Year).lastPeriodValue)
        assertEquals(7, periods.getValue(TrackingHistoryType.Week).itemList.size)
        assertEquals(1.0, periods.getValue(TrackingHistoryType.Week).itemList.last().weekProgressValue, 0.0)
        // 3 is the largest single result stored.
        assertEquals("3", viewModel.getMaxValueString(0, 1))
    }
}
