/*
 * A no-argument callback that calls lambda$showLimitedOfferAlert$23 with the stored fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda23(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$showLimitedOfferAlert$23`(this.fragment)
    }
}
