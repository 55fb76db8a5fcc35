/*
 * A no-argument callback that calls lambda$showLaunchProgrammBottomSheet$27 with the stored
 * fragment and returns nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda11(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$showLaunchProgrammBottomSheet$27`(this.fragment)
    }
}
