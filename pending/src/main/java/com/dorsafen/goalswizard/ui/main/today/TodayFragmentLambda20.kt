/*
 * Forwards a list of any element type, with the stored fragment, to lambda$showMenuPopup$5.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda20(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<List<*>, kotlin.Unit> {
    override fun invoke(items: List<*>) {
        TodayFragment.`lambda$showMenuPopup$5`(this.fragment, items)
    }
}
