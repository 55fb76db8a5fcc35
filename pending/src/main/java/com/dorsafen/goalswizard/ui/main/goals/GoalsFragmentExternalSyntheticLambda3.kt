/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable Map and
 * forwards it to `lambda$onAddWizardTapped$3`.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda3(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onAddWizardTapped$3`(fragment, o as Map<*, *>?)
    }
}
