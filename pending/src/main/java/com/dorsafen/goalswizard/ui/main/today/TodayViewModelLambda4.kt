/*
 * Holds a TodayViewModel and casts each argument to a nullable List, so any other type throws
 * before the static call.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda4(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$Dyk6gTppMH_RhcGC34iDFl6Vl7I`(model, p0 as List<*>?)
}
