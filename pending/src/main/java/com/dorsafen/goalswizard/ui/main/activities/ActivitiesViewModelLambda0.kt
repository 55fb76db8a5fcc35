/*
 * Adapts ActivitiesViewModel.handleList0 to a one-argument function, casting its input to a
 * nullable list.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda0(@JvmField val viewModel: ActivitiesViewModel) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleList0(viewModel, value as List<*>?)
    }
}
