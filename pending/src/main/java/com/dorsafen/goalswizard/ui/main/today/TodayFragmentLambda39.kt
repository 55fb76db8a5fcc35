/*
 * Forwards each Int value, after the stored fragment, to lambda$setListeners$7; nothing is
 * returned.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda39(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Int, kotlin.Unit> {
    override fun invoke(value: Int) {
        TodayFragment.`lambda$setListeners$7`(this.fragment, value)
    }
}
