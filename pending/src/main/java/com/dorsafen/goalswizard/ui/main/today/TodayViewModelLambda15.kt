/*
 * Holds a TodayViewModel and forwards it, with the argument cast to a nullable List, to a static
 * method.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda15(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$KpsPsd2alyCQPmZdQa_RolbZ_Lk`(model, p0 as List<*>?)
}
