/*
 * Holds a TodayViewModel and on each call casts the argument to a nullable List, so a non-List
 * value throws, then forwards both.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda10(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$llu5BzrBjnhf5vT4tm4GIfPsvCM`(model, p0 as List<*>?)
}
