/*
 * No-argument callback with no captured state; each call runs lambdaBody9.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsViewModelLambda9 : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke(): Unit = ActivityDetailsViewModel.lambdaBody9()

}
