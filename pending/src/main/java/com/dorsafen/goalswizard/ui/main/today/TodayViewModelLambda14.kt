/*
 * Holds a TodayViewModel and casts each argument to a nullable List, so any other type throws
 * ClassCastException before the forward.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda14(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$M5T4n3unFHUOSOtHvZBdfar_l70`(model, p0 as List<*>?)
}
