/*
 * Forwards each received Long, after the stored fragment, to lambda$setObservers$29, and returns
 * nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda27(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Long, kotlin.Unit> {
    override fun invoke(value: Long) {
        TodayFragment.`lambda$setObservers$29`(this.fragment, value)
    }
}
