/*
 * Holds a TodayViewModel and casts each argument to a nullable List, then returns whatever the
 * static method it forwards to returns.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.List

import kotlin.jvm.functions.Function1

class TodayViewModelLambda13(
    val model: TodayViewModel
) : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$QUvF7IDn25PSo02euUYyAzqrH30`(model, p0 as List<*>?)
}
