/*
 * Captures a LimitedOffer and the fragment when built; invoking it later, with no arguments,
 * passes the offer first, then the fragment, to lambda$setupAlarm$42.
 */
package com.dorsafen.goalswizard.ui.main.today

import com.dorsafen.goalswizard.wizard.database.models.LimitedOffer

class TodayFragmentLambda22(
        val offer: LimitedOffer,
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$setupAlarm$42`(this.offer, this.fragment)
    }
}
