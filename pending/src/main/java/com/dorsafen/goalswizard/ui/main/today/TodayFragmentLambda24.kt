/*
 * Forwards each received Boolean, after the stored fragment, to lambda$hideLimitedOfferAlert$26
 * and returns nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda24(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> {
    override fun invoke(value: Boolean) {
        TodayFragment.`lambda$hideLimitedOfferAlert$26`(this.fragment, value)
    }
}
