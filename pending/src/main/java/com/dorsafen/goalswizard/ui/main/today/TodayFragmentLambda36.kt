/*
 * A no-argument callback that runs lambda$setCircle$31 with the stored fragment, returning
 * nothing.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda36(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function0<kotlin.Unit> {
    override fun invoke() {
        TodayFragment.`lambda$setCircle$31`(this.fragment)
    }
}
