/*
 * Forwards a possibly null Date, together with the captured view model, to
 * ActivityDetailsViewModel.lambdaBody8.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsViewModelLambda8(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<Date?, Unit> {
    override fun invoke(p1: Date?): Unit = ActivityDetailsViewModel.lambdaBody8(model, p1)

}
