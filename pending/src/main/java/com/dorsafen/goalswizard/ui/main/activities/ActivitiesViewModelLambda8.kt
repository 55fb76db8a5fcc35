/*
 * Exposes ActivitiesViewModel.handleList8 as a function of one value, which it casts to List<*>?.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda8(@JvmField val viewModel: ActivitiesViewModel) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleList8(viewModel, value as List<*>?)
    }
}
