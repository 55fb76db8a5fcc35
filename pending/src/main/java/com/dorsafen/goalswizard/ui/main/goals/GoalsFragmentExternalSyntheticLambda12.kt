/*
 * A no-argument callback that holds a fragment and a goal and, when invoked, passes both to
 * GoalsFragment's `lambda$onRequestPremiumTapped$12`, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda12(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$onRequestPremiumTapped$12`(fragment, goal)
    }
}
