/*
 * Forwards a nullable String, with the held fragment, to onStringResult and returns that call's
 * result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda126(val fragment: ActivityDetailsFragment) : Function1<String?, Any?> {

    override fun invoke(value: String?): Any? {
        return ActivityDetailsFragment.onStringResult(fragment, value)
    }
}
