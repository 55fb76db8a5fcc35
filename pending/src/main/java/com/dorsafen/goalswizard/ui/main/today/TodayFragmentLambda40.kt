/*
 * Maps an Int to the IntRange that lambda$setListeners$46 computes from that value and the stored
 * fragment.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda40(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<Int, kotlin.ranges.IntRange> {
    override fun invoke(value: Int): IntRange {
        return TodayFragment.`lambda$setListeners$46`(this.fragment, value)
    }
}
