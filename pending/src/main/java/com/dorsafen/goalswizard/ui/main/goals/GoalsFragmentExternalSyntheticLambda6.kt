/*
 * A two-argument callback bound to a fragment; it passes the first argument through uncast, casts
 * the second to Android's nullable MenuItem and calls `lambda$onCreateOptionsMenu$0`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.view.MenuItem

class GoalsFragmentExternalSyntheticLambda6(
    @JvmField val fragment: GoalsFragment
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? { // kotlin.jvm.functions.Function2
        return GoalsFragment.`lambda$onCreateOptionsMenu$0`(fragment, o, o1 as MenuItem?)
    }
}
