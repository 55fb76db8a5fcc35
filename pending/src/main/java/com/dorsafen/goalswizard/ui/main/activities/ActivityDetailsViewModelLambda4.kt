/*
 * Stateless callback that passes its nullable Int straight to lambdaBody4.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda4 : kotlin.jvm.functions.Function1<Int?, Unit> {
    override fun invoke(p1: Int?): Unit = ActivityDetailsViewModel.lambdaBody4(p1)

}
