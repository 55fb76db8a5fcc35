/*
 * A no-argument callback that captures a fragment and a goal and forwards them in that order to
 * GoalsFragment's `lambda$updateGoal$24`, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda24(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$updateGoal$24`(fragment, goal)
    }
}
