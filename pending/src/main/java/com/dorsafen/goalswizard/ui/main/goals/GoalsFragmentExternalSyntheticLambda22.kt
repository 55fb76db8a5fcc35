/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable GPTResponse and
 * forwards it to GoalsFragment's `lambda$deleteGoal$22`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.GPT.GPTResponse

class GoalsFragmentExternalSyntheticLambda22(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$deleteGoal$22`(fragment, o as GPTResponse?)
    }
}
