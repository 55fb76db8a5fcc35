/*
 * Receives a possibly null mutable Task list and passes it, with the captured view model, to
 * lambdaBody11.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Task

class ActivityDetailsViewModelLambda11(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<MutableList<Task>?, Unit> {
    override fun invoke(p1: MutableList<Task>?): Unit = ActivityDetailsViewModel.lambdaBody11(model, p1)

}
