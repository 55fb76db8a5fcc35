/*
 * Passes a String to the fragment's onStringSelected46 and returns that method's result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda46 (val fragment: ActivityDetailsFragment) : Function1<String, Any> {
    override fun invoke(p1: String): Any {
        return fragment.onStringSelected46(p1)
    }
}
