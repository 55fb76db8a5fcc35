/*
 * Forwards a nullable Int, with the held fragment, to onIntegerReceived and returns that call's
 * result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda117(val fragment: ActivityDetailsFragment) : Function1<Int?, Any?> {

    override fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.onIntegerReceived(fragment, value)
    }
}
