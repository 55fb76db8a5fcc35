/*
 * A stateless no-argument callback that only calls GoalsFragment's static
 * `lambda$onRequestPremiumTapped$11` and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda11 : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$onRequestPremiumTapped$11`()
    }
}
