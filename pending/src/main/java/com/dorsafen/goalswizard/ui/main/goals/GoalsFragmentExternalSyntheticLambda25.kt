/*
 * A no-argument callback holding a fragment and a goal; each call passes both to GoalsFragment's
 * `lambda$updateGoal$25` and returns what it yields.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda25(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$updateGoal$25`(fragment, goal)
    }
}
