/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable Goal and passes
 * it to GoalsFragment's `lambda$onAddWizardTapped$4`, throwing ClassCastException otherwise.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda4(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onAddWizardTapped$4`(fragment, o as Goal?)
    }
}
