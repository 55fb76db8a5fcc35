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
            if (goalPlanFragment.isAdded) motivate(goalPlanFragment)
        }
    }

    /** The goal itself is reached: the goal-completed dialog. */
    protected open fun motivate(fragment: GoalPlanFragment) {
        if (!fragment.parentFragmentManager.isStateSaved)
            CompleteGoalDialogFragment.newInstance().show(fragment.parentFragmentManager, "CompleteGoalDialogFragment")
    }
}

/** After a task is ticked: the activity's banner, shown at once, goes away. */
class OnViewCreatedMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment) {
    override fun motivate(fragment: GoalPlanFragment) = fragment.congratulationViewModel.hideMotivationBanner()
}

/** After the goal is completed. */
class CompleteSwitchMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment)

/** After a milestone is completed: the milestone's banner, which showMotivationBanner reported due. */
class CompleteMilestoneMotivation(delay: Long, goalPlanFragment: GoalPlanFragment) : GoalPlanMotivation(delay, goalPlanFragment) {
    override fun motivate(fragment: GoalPlanFragment) = fragment.congratulationViewModel.postNotification()
}
