/*
 * Stateless one-argument function that passes its argument, uncast, to a static TodayViewModel
 * method and returns that result.
 */
package com.dorsafen.goalswizard.ui.main.today

import kotlin.jvm.functions.Function1

class TodayViewModelLambda0 : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$p5TRpeKQrdUtZcFGMUYuATyYTdg`(p0)
}
