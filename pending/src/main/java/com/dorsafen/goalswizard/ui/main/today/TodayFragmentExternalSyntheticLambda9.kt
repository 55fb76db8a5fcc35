package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda9(
    val fragment: TodayFragment,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // The value may be null and is handed on without any check.
        return TodayFragment.`$r8$lambda$Md7t9CMLW5yEzmcZJ49yEmwUQt8`(fragment, value)
    }
}
