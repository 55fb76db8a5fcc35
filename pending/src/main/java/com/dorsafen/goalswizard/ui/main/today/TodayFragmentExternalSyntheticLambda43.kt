package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function0

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda43(
    val fragment: TodayFragment,
) : Function0<Any?> {
    override fun invoke(): Any? {
        // Only the fragment is captured, so each call acts on that one instance.
        return TodayFragment.`$r8$lambda$f1YF1ZjFmj5_CBif06YgM2aB6a4`(fragment)
    }
}
