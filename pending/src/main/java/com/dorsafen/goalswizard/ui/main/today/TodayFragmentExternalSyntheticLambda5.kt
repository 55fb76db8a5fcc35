package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda5(
    val fragment: TodayFragment,
) : Function1<List<*>, Any?> {
    override fun invoke(list: List<*>): Any? {
        // Elements are untyped, so the target alone decides how the list is read.
        return TodayFragment.`$r8$lambda$EMnxMpQXY96mZ_myB0Lp1O_Yo6I`(fragment, list)
    }
}
