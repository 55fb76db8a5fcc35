package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda7(
    val fragment: TodayFragment,
) : Function1<List<*>, Any?> {
    override fun invoke(list: List<*>): Any? {
        // An empty list is forwarded as well, with no filtering here.
        return TodayFragment.`$r8$lambda$N_hmS_ATML88WXcZOSmpI6M8CHQ`(fragment, list)
    }
}
