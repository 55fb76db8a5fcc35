/*
 * Stateless function that casts its argument to a nullable Date and forwards only that to a static
 * TodayViewModel method.
 */
package com.dorsafen.goalswizard.ui.main.today

import java.util.Date

import kotlin.jvm.functions.Function1

class TodayViewModelLambda2 : Function1<Any?, Any?> {
    override operator fun invoke(p0: Any?): Any? = TodayViewModel.`$r8$lambda$ZCCXZ9c3FZHAgnnqZdw6alluxIo`(p0 as Date?)
}
