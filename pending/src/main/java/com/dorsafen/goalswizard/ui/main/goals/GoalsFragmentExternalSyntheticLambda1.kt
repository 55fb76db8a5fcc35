/*
 * A one-argument callback bound to a fragment that casts its argument to a nullable Goal and hands
 * both to GoalsFragment's `lambda$onMoveToFreeTapped$5`; a non-Goal argument throws
 * ClassCastException.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda1(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onMoveToFreeTapped$5`(fragment, o as Goal?)
    }
}
