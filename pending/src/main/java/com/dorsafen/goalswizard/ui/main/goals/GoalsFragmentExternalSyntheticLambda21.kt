/*
 * A no-argument callback holding a fragment and a goal that passes both to GoalsFragment's
 * `lambda$deleteGoal$21`, a separate handler from `lambda$deleteGoal$20`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda21(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$deleteGoal$21`(fragment, goal)
    }
}
