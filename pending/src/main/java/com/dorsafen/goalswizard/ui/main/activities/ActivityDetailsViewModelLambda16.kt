/*
 * Forwards a nullable Int, together with the captured view model, to
 * ActivityDetailsViewModel.lambdaBody16.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda16(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<Int?, Unit> {
    override fun invoke(p1: Int?): Unit = ActivityDetailsViewModel.lambdaBody16(model, p1)

}
