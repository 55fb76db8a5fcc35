/*
 * Forwards each Boolean it receives, together with the stored fragment, to lambda$setTimer$30, and
 * returns nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda17(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
    override fun invoke(value: Boolean) {
        TodayFragment.`lambda$setTimer$30`(this.fragment, value)
    }
}
