/*
 * A no-argument callback bound to a fragment that calls GoalsFragment's
 * `lambda$rebuildTimeline$32` with it and returns the result.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda32(
    @JvmField val fragment: GoalsFragment
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$rebuildTimeline$32`(fragment)
    }
}
