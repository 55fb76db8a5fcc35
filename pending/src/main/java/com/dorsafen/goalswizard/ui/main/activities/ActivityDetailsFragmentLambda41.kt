/*
 * Passes a String to the fragment's onStringSelected41 and returns that method's result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda41 (val fragment: ActivityDetailsFragment) : Function1<String, Any> {
    override fun invoke(p1: String): Any {
        return fragment.onStringSelected41(p1)
    }
}
