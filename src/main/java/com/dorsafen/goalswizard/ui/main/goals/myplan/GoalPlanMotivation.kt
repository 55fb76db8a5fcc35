package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.ui.main.goals.CompleteGoalDialogFragment

/**
 * The motivation banner after a completion on the plan screen: it shows after [delay] ms, on the
 * UI thread, unless the screen has been left meanwhile.
 */
open class GoalPlanMotivation(private val delay: Long, private val goalPlanFragment: GoalPlanFragment) : Thread() {
    override fun run() {
        sleep(delay)
        goalPlanFragment.activity?.runOnUiThread {
            if (goalPlanFragment.isAdded) {
                CompleteGoalDialogFragment.newInstance().show(goalPlanFragment.parentFragmentManager, "CompleteGoalDialogFragment")
            }
        }
    }
}

/** After a task is ticked. */
class OnViewCreatedMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment)

/** After the goal is completed. */
class CompleteSwitchMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment)

/** After a milestone is completed. */
class CompleteMilestoneMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment)
