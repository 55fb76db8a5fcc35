/*
 * Forwards its input, uncast, to ActivitiesViewModel.handleValue14 and holds no state.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivitiesViewModelLambda14 : Function1<Any?, Any?> {

    override fun invoke(value: Any?): Any? {
        return ActivitiesViewModel.handleValue14(value)
    }
}
