/*
 * Holds a TodayViewModel and casts each argument to a nullable List, so a non-List argument
 * throws, then forwards both.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda8(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$5wVPyVU_pnH46Ir4qtHdQO5C8uk`(model, p0 as List<*>?)
}
