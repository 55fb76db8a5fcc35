/*
 * A no-argument callback bound to a fragment that only calls GoalsFragment's
 * `lambda$onEditWizard$6` and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda5(
    @JvmField val fragment: GoalsFragment
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$onEditWizard$6`(fragment)
    }
}
