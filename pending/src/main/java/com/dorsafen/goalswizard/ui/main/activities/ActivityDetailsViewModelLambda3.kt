/*
 * Forwards a possibly null Date, together with the captured view model, to
 * ActivityDetailsViewModel.lambdaBody3.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsViewModelLambda3(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<Date?, Unit> {
    override fun invoke(p1: Date?): Unit = ActivityDetailsViewModel.lambdaBody3(model, p1)

}
