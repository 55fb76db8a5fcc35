/*
 * A two-argument callback holding an adapter and a fragment; it casts its arguments to Android's
 * nullable MenuItem and nullable Int, then forwards all four to `lambda$onViewCreated$7`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.view.MenuItem

class GoalsFragmentExternalSyntheticLambda8(
    @JvmField val adapter: GoalsAdapter,
    @JvmField val fragment: GoalsFragment
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? { // kotlin.jvm.functions.Function2
        return GoalsFragment.`lambda$onViewCreated$7`(adapter, fragment, o as MenuItem?, o1 as Int?)
    }
}
