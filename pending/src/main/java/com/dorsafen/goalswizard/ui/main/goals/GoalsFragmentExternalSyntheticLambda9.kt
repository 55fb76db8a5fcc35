/*
 * A one-argument callback holding an adapter and a fragment; it casts its argument to a nullable
 * Map and forwards all three to GoalsFragment's `lambda$onViewCreated$9`.
 */
package com.dorsafen.goalswizard.ui.main.goals

class GoalsFragmentExternalSyntheticLambda9(
    @JvmField val adapter: GoalsAdapter,
    @JvmField val fragment: GoalsFragment
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onViewCreated$9`(adapter, fragment, o as Map<*, *>?)
    }
}
