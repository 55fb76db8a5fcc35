/*
 * Receives a TodayTabState and forwards it, after the stored fragment, to lambda$startFragment$17,
 * and returns nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda37(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<TodayTabState, kotlin.Unit> {
    override fun invoke(state: TodayTabState) {
        TodayFragment.`lambda$startFragment$17`(this.fragment, state)
    }
}
