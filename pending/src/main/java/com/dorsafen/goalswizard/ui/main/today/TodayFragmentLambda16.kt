/*
 * Holds only a RecyclerViewSwipeMenu, not the fragment; each motion event goes with that menu to
 * lambda$setSubTaskButtons$37, whose Boolean result is returned unchanged.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.MotionEvent
import com.dorsafen.goalswizard.ui.main.controls.RecyclerViewSwipeMenu

class TodayFragmentLambda16(
        val menu: RecyclerViewSwipeMenu)
    : kotlin.jvm.functions.Function1<MotionEvent, kotlin.Boolean> {
    override fun invoke(event: MotionEvent): Boolean {
        return TodayFragment.`lambda$setSubTaskButtons$37`(this.menu, event)
    }
}
