/*
 * Takes a non-null CharSequence and forwards it, after the stored fragment, to
 * lambda$setToolbarTitleAlpha$45.
 */
package com.dorsafen.goalswizard.ui.main.today

class TodayFragmentLambda26(
        val fragment: TodayFragment)
    : kotlin.jvm.functions.Function1<CharSequence, kotlin.Unit> {
    override fun invoke(text: CharSequence) {
        TodayFragment.`lambda$setToolbarTitleAlpha$45`(this.fragment, text)
    }
}
