/*
 * Holds a TodayViewModel and casts each argument to a nullable List, then hands both to a static
 * method and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda19(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$SgKIaVQHmYJjVs9GZUNEbRuonnM`(model, p0 as List<*>?)
}
