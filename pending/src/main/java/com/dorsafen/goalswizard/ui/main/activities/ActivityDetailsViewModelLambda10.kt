/*
 * Callback forwarding a nullable Int plus the captured view model to
 * ActivityDetailsViewModel.lambdaBody10.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda10(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<Int?, Unit> {
    override fun invoke(p1: Int?): Unit = ActivityDetailsViewModel.lambdaBody10(model, p1)

}
