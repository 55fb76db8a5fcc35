/*
 * A no-argument callback holding a fragment and a goal that forwards both, fragment first, to
 * GoalsFragment's `lambda$deleteGoal$20` and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda20(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$deleteGoal$20`(fragment, goal)
    }
}
