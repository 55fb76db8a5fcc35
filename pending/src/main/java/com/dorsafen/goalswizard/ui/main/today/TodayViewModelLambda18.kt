/*
 * Holds a TodayViewModel and casts each argument to a nullable Date, so a non-Date value throws,
 * then forwards both.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.Date

import kotlin.jvm.functions.Function1

class TodayViewModelLambda18(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$aV6mx3HAa2LRXLEaypINIlbpzIs`(model, p0 as Date?)
}
