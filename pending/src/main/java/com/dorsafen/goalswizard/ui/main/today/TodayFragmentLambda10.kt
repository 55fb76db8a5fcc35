/*
 * A one-argument callback that passes the fragment and whatever value it receives, possibly null,
 * to lambda$showFreeTrialBottomSheet$1.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda10(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Any?, kotlin.Unit> {
    override fun invoke(value: Any?) {
        TodayFragment.`lambda$showFreeTrialBottomSheet$1`(this.fragment, value)
    }
}
