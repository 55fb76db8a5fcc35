/*
 * Forwards each call to ActivitiesViewModel.handleList21 with the held view model and the input
 * cast to List<*>?.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda21(@JvmField val viewModel: ActivitiesViewModel) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleList21(viewModel, value as List<*>?)
    }
}
