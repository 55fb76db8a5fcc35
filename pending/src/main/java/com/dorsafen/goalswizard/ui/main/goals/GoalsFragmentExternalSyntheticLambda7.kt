/*
 * A one-argument callback holding a RecyclerViewSwipeMenu and no fragment; it casts its argument
 * to a nullable MotionEvent and forwards both to GoalsFragment's `lambda$onCreateOptionsMenu$1`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.view.MotionEvent
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu

class GoalsFragmentExternalSyntheticLambda7(
    @JvmField val menu: RecyclerViewSwipeMenu
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? { // kotlin.jvm.functions.Function1
        return GoalsFragment.`lambda$onCreateOptionsMenu$1`(menu, o as MotionEvent?)
    }
}
