/*
 * A no-argument callback that runs lambda$setListeners$9 with the stored fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda35(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$setListeners$9`(this.fragment)
    }
}
