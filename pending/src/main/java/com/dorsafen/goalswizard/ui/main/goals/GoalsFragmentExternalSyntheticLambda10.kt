/*
 * A no-argument callback that captures a fragment and a goal, then forwards them in that order to
 * GoalsFragment's `lambda$onUpdateWizardTapped$10`, returning whatever it gives back.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda10(
    @JvmField val fragment: GoalsFragment,
    @JvmField val goal: Goal
) : Function0<Any?> {

    override fun invoke(): Any? { // kotlin.jvm.functions.Function0
        return GoalsFragment.`lambda$onUpdateWizardTapped$10`(fragment, goal)
    }
}
