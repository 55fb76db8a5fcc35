/*
 * A no-argument callback that holds one goal and its fragment, and on each call passes both, goal
 * first, to GoalsFragment's static `lambda$onRequestClick$8`, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda0(
    @JvmField val goal: Goal,
    @JvmField val fragment: GoalsFragment
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$onRequestClick$8`(goal, fragment)
    }
}
