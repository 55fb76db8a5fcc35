/*
 * Receives a possibly null mutable Goal list and passes it, with the captured view model, to
 * lambdaBody12.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Goal

class ActivityDetailsViewModelLambda12(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<MutableList<Goal>?, Unit> {
    override fun invoke(p1: MutableList<Goal>?): Unit = ActivityDetailsViewModel.lambdaBody12(model, p1)

}
