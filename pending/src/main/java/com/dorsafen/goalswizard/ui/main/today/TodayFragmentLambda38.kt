/*
 * Forwards each Float value, after the stored fragment, to lambda$setListeners$8; nothing is
 * returned.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda38(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Float, kotlin.Unit> {
    override fun invoke(value: Float) {
        TodayFragment.`lambda$setListeners$8`(this.fragment, value)
    }
}
