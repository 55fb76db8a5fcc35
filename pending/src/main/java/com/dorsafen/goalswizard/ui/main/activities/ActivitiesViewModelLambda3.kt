/*
 * Adapts ActivitiesViewModel.handleList3 to a one-argument function, casting its input to a
 * nullable list.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda3(@JvmField val viewModel: ActivitiesViewModel) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleList3(viewModel, value as List<*>?)
    }
}
