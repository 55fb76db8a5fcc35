/*
 * Takes a non-null string and hands it, after the stored fragment, to lambda$startFragment$16.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda14(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<String, kotlin.Unit> {
    override fun invoke(value: String) {
        TodayFragment.`lambda$startFragment$16`(this.fragment, value)
    }
}
