/*
 * Forwards a nullable CharSequence, together with the captured view model, to
 * ActivityDetailsViewModel.lambdaBody13.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda13(private val model: ActivityDetailsViewModel) : kotlin.jvm.functions.Function1<CharSequence?, Unit> {
    override fun invoke(p1: CharSequence?): Unit = ActivityDetailsViewModel.lambdaBody13(model, p1)

}
