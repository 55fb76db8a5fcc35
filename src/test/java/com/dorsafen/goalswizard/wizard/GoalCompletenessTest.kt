/*
 * Checks how calculateCompleteness and calculateCompletenessMilestone fill a Goal's counters,
 * currentResult and progress, and how daysBeforeAchieveDate counts days. The helpers build bare
 * models linked by objectId, parentObjectId and goalId, and those links decide which milestones
 * and tasks count toward a goal. Progress is expected as a percentage. Without a target it is the
 * share of completed milestones and activities. With a targetType it comes from the GoalProgress
 * entries measured against startingPoint and quantitativeTarget.
 */
package com.dorsafen.goalswizard.wizard

import com.dorsafen.goalswizard.wizard.database.models.Goal
import com.dorsafen.goalswizard.wizard.database.models.GoalProgress
import com.dorsafen.goalswizard.wizard.database.models.Task
import java.util.Calendar
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A goal's progress (0 to 100) from its milestones and activities, or from its results when it has a target; the days left to its achieve date. */
@RunWith(RobolectricTestRunner::class)
class GoalCompletenessTest {

    /**
     * A status of "Completed" is how these tests mark a goal or milestone as done.
     */
    private fun goal(id: Long, status: String? = null) = Goal(status = status).apply { objectId = id }

    private fun task(goalId: Long, completed: Boolean) = Task().apply { this.goalId = goalId; isCompleted = completed }

    @Test
    fun daysBeforeTheAchieveDateCountCalendarDays() {
        val zone = TimeZone.getDefault()
        try {
            // Clocks go forward an hour at 1:00 tomorrow and back ten days later.
            val start = Calendar.getInstance().apply { add(Calendar.DATE, 1) }
            val end = Calendar.getInstance().apply { add(Calendar.DATE, 10) }
            // A zone with offset 0 and one hour of daylight time from tomorrow until ten days on,
            // so day(5) always lies past a 23-hour day, whatever the run date.
            TimeZone.setDefault(SimpleTimeZone(0, "Test", start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 3_600_000,
                end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 0, 3_600_000, 3_600_000))
            // Takes today's midnight, adds days and then sets the hour, so the result stays on
            // that calendar day.
            fun day(days: Int, hour: Int = 0) = Calendar.getInstance().apply { time = Date().removeTime(); add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, hour) }.time

            // The five days ahead hold one 23-hour day, 119 hours in all; dividing by 24 and
            // dropping the rest would give 4, so 5 means days are counted by calendar.
            assertEquals(5, Goal(achieveDate = day(5)).daysBeforeAchieveDate())
            // Yesterday at 20:00 is 4 hours back, which would truncate to 0, yet it must count as
            // -1.
            assertEquals(-1, Goal(achieveDate = day(-1, hour = 20)).daysBeforeAchieveDate())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun progressIsTheShareOfCompletedMilestonesAndActivities() {
        val goal = goal(1)
        // Milestone 2 is completed and milestone 3 is open, so 1 of 2 milestones is done.
        val milestones = listOf(goal(2, "Completed").apply { parentObjectId = 1 }, goal(3).apply { parentObjectId = 1 })
        // Tasks of the goal and of both its milestones count toward it, giving 4 activities with 3
        // completed.
        val tasks = listOf(task(1, true), task(1, false), task(2, true), task(3, true))

        calculateCompleteness(goal, milestones, tasks, emptyList())

        assertEquals(listOf(2L, 1L, 4L, 3L), listOf(goal.milestonesCount, goal.completedMilestonesCount, goal.activitiesCount, goal.completedActivitiesCount))
        // (1 + 3) done out of (2 + 4) items is 4/6, which is about 66.67 percent.
        assertEquals(400.0 / 6, goal.progress, 1e-9)
    }

    @Test
    fun aGoalWithNothingToDoIsAtZeroUntilCompleted() {
        val open = goal(1)
        val completed = goal(2, "Completed")

        calculateCompleteness(open, emptyList(), emptyList(), emptyList())
        // The completed goal reaches 100 despite an open task; the open goal with nothing to do
        // stays at 0 and does not divide by zero.
        calculateCompleteness(completed, emptyList(), listOf(task(2, false)), emptyList())

        assertEquals(0.0, open.progress, 0.0)
        assertEquals(100.0, completed.progress, 0.0)
    }

    @Test
    fun aMilestoneCountsOnlyItsOwnActivities() {
        // Status "" leaves the milestone open; its own tasks give 1 of 2, which is 50.
        val milestone = goal(5, "").apply { parentObjectId = 1 }

        calculateCompletenessMilestone(milestone, arrayListOf(), listOf(task(5, true), task(5, false)), arrayListOf())

        assertEquals(0L, milestone.milestonesCount)
        assertEquals(50.0, milestone.progress, 1e-9)
    }

    @Test
    fun aDiscreteTargetAddsUpItsEntriesTowardsOrDownToTheTarget() {
        val up = goal(1).apply { targetType = "discrete"; startingPoint = 0.0; quantitativeTarget = 10.0 }
        val down = goal(2).apply { targetType = "discrete"; startingPoint = 100.0; quantitativeTarget = 80.0 }
        val past = goal(3).apply { targetType = "discrete"; startingPoint = 0.0; quantitativeTarget = 10.0 }
        val entries = listOf(GoalProgress(1, 3.0, "01/30/2025"), GoalProgress(1, 4.0, "02/02/2025"),
            GoalProgress(2, 5.0, "01/30/2025"), GoalProgress(2, 5.0, "02/02/2025"), GoalProgress(3, 12.0, "02/02/2025"))

        // Each goal gets an open task, and the expected values show it does not lower progress
        // once a target is set.
        listOf(up, down, past).forEach { calculateCompleteness(it, emptyList(), listOf(task(it.objectId, false)), entries) }

        // Discrete entries are summed from the starting point. For up, 0+3+4 = 7 of 10 gives 70.
        // For down, 100-5-5 = 90 covers 10 of the 20 to go, giving 50. For past, 12 against 10 is
        // capped at 100.
        assertEquals(listOf(7.0, 90.0, 12.0), listOf(up.currentResult, down.currentResult, past.currentResult))
        assertEquals(listOf(70.0, 50.0, 100.0), listOf(up.progress, down.progress, past.progress))
    }

    @Test
    fun aCumulativeTargetTakesTheLatestEntryByDate() {
        val goal = goal(1).apply { targetType = "cumulative"; startingPoint = 10.0; quantitativeTarget = 60.0 }
        // The Jan 2 entry is the latest by its "MM/dd/yyyy" date, although the Dec 31 value is
        // larger; goal 9's entry belongs to another goal.
        val entries = listOf(GoalProgress(1, 30.0, "01/02/2025"), GoalProgress(1, 50.0, "12/31/2024"), GoalProgress(9, 60.0, "01/03/2025"))

        calculateCompleteness(goal, emptyList(), emptyList(), entries)

        assertEquals(30.0, goal.currentResult, 0.0)
        // The expected 50 is 30 of the 60 target, not the 20 of 50 covered from the starting
        // point.
        assertEquals(50.0, goal.progress, 1e-9)
    }
}
