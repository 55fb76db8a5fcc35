/*
 * Callback taking an optional Throwable; each call hands it, with the stored flag, view model and
 * task, to ActivityDetailsViewModel.lambdaBody0.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Task

class ActivityDetailsViewModelLambda0(private val flag: Boolean, private val model: ActivityDetailsViewModel, private val task: Task) : kotlin.jvm.functions.Function1<Throwable?, Unit> {
    override fun invoke(p1: Throwable?): Unit = ActivityDetailsViewModel.lambdaBody0(flag, model, task, p1)

}
