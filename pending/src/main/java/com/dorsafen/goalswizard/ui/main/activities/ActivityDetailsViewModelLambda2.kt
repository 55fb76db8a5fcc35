/*
 * Forwards a possibly null Date, together with the captured view model, to
 * ActivityDetailsViewModel.lambdaBody2.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsViewModelLambda2(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<Date?, Unit> {
    override fun invoke(p1: Date?): Unit = ActivityDetailsViewModel.lambdaBody2(model, p1)

}
