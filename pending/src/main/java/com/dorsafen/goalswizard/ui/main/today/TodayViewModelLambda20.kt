/*
 * Holds a TodayViewModel and casts each argument to a nullable Date before forwarding both to a
 * static method; null passes through.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.Date

import kotlin.jvm.functions.Function1

class TodayViewModelLambda20(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$8ZpYjP2wLNBdSKFz7QBaASLeBFc`(model, p0 as Date?)
}
