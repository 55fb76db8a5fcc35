/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable Goal and
 * forwards it to GoalsFragment's `lambda$onDeclineInvitationTapped$2`, throwing ClassCastException
 * for other types.
 */
package com.dorsafen.goalswizard.ui.main.goals

import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalsFragmentExternalSyntheticLambda2(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onDeclineInvitationTapped$2`(fragment, o as Goal?)
    }
}
