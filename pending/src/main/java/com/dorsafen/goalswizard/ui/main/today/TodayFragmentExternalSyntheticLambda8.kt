package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda8(
    val fragment: TodayFragment,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        // Accepts any value, including null, and leaves all type checks to the target.
        return TodayFragment.`$r8$lambda$7yar_T8DnzA5w8IRgoQqW5R0pAI`(fragment, value)
    }
}
