/*
 * Holds a TodayViewModel and casts each argument to a nullable List before forwarding both to a
 * static method; null passes through.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda12(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$QzvaDoF6kUy2syRi_qTUsye63Uw`(model, p0 as List<*>?)
}
