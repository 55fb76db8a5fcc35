/*
 * Receives a LimitedOffer and passes it, after the stored fragment, to lambda$setupAlarm$41;
 * nothing is returned to the caller.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer

class TodayFragmentLambda18(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<LimitedOffer, kotlin.Unit> {
    override fun invoke(offer: LimitedOffer) {
        TodayFragment.`lambda$setupAlarm$41`(this.fragment, offer)
    }
}
