package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

// Delegates to the lambda body compiled into TodayFragment.
class TodayFragmentExternalSyntheticLambda41(
    val adapter: TaskAdapter,
    val fragment: TodayFragment,
) : Function1<Map<*, *>, Any?> {
    override fun invoke(map: Map<*, *>): Any? {
        // Argument order must match the target: adapter, then fragment, then the map.
        return TodayFragment.`$r8$lambda$PhulOem4gi5BE4IrwODVMzXmOj8`(adapter, fragment, map)
    }
}
