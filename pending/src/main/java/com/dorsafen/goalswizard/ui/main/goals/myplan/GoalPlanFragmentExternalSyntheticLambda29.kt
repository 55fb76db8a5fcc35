package com.dorsafen.goalswizard.ui.main.goals.myplan

/**
 * Stateless function that returns the result of GoalPlanFragment.supplier29 on each call.
 */
class GoalPlanFragmentExternalSyntheticLambda29 : Function0<Any?> {

    override fun invoke(): Any? {
        return GoalPlanFragment.supplier29()
    }
}
