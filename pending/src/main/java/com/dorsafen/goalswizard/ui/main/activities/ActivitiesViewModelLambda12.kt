/*
 * Wraps ActivitiesViewModel.handleText12 as a one-argument function; a non-null non-String input
 * throws ClassCastException.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda12(@JvmField val viewModel: ActivitiesViewModel) : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleText12(viewModel, value as String?)
    }
}
