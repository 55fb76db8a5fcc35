/*
 * Holds a TodayViewModel and casts each argument to a nullable List, then returns the result of a
 * static method given both.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda6(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$ZM2uvvcZHmQHI4r09lPFAE_bpJ8`(model, p0 as List<*>?)
}
