package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function0

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda51 : Function0<Any?> {
    override fun invoke(): Any? {
        // Nothing is captured or passed, so the result comes only from the target.
        return TodayFragment.`$r8$lambda$pqbhqcwXJ1AR90Db___Ih3_klGA`()
    }
}
