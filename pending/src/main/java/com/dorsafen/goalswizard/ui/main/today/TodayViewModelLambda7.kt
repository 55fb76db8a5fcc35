/*
 * Holds a TodayViewModel and casts each argument to a nullable List before forwarding both to a
 * static method; null passes through.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda7(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$jVbZka3Nz6jgotjNUarJWbph7JU`(model, p0 as List<*>?)
}
