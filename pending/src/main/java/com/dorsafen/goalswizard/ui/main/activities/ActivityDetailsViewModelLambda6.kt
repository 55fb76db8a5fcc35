/*
 * Stateless callback that passes its nullable Int straight to lambdaBody6.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda6 : kotlin.jvm.functions.Function1<Int?, Unit> {
    override fun invoke(p1: Int?): Unit = ActivityDetailsViewModel.lambdaBody6(p1)

}
