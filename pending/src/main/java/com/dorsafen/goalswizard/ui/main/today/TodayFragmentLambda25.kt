/*
 * Passes a mutable list of any element type, with the stored fragment, to
 * lambda$showWelcomeBackQuickLoseFragment$18.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda25(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<MutableList<*>, kotlin.Unit> {
    override fun invoke(items: MutableList<*>) {
        TodayFragment.`lambda$showWelcomeBackQuickLoseFragment$18`(this.fragment, items)
    }
}
