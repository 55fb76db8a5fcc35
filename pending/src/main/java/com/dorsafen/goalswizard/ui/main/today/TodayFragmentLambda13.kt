/*
 * Passes the stored fragment and each received value, which may be null, to
 * lambda$setHeaderVisibility$43.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda13(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Any?, kotlin.Unit> {
    override fun invoke(value: Any?) {
        TodayFragment.`lambda$setHeaderVisibility$43`(this.fragment, value)
    }
}
