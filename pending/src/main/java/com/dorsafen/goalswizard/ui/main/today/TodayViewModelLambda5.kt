/*
 * Holds a TodayViewModel and on each call casts the argument to a nullable List, then passes both
 * to a static method.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda5(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$5Jp3lylNRXQ6TzyZe1_MUZ_8ErY`(model, p0 as List<*>?)
}
