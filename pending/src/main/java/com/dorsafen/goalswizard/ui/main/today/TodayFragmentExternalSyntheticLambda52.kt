package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function0

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda52 : Function0<Any?> {
    override fun invoke(): Any? {
        // Holds no state, so one instance may be shared and invoked any number of times.
        return TodayFragment.`$r8$lambda$KcJiNo1xSIZuCRm1D3BYaOXOC8c`()
    }
}
