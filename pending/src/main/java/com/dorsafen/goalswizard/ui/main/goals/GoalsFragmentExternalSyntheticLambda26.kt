/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable List of any
 * element type and forwards it to `lambda$onListChanged$26`.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda26(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onListChanged$26`(fragment, o as List<*>?)
    }
}
