/*
 * Passes a nullable Boolean, with the held fragment, to onBooleanChanged and returns whatever that
 * call returns.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda1(val fragment: ActivityDetailsFragment) : Function1<Boolean?, Any?> {

    override fun invoke(value: Boolean?): Any? {
        return ActivityDetailsFragment.onBooleanChanged(fragment, value)
    }
}
