package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda42(
    val fragment: TodayFragment,
) : Function1<Map<*, *>, Any?> {
    override fun invoke(map: Map<*, *>): Any? {
        // The map is forwarded unchecked, and the target's return value is passed back.
        return TodayFragment.`$r8$lambda$vn_tLWbIHurrJqybdeIM73if5Dk`(fragment, map)
    }
}
