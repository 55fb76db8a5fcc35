/*
 * A one-argument callback bound to a fragment; it casts its argument to a nullable List of any
 * element type and passes it to `lambda$onListChanged$27`.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda27(
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onListChanged$27`(fragment, o as List<*>?)
    }
}
