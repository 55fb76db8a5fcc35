/*
 * A one-argument callback bound to a fragment that casts its argument to a nullable Goal before
 * calling GoalsFragment's `lambda$updateGoal$23` with it.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda23(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$updateGoal$23`(fragment, o as Goal?)
    }
}
