/*
 * Passes a String to the fragment's onStringSelected39 and returns that method's result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda39 (val fragment: ActivityDetailsFragment) : Function1<String, Any> {
    override fun invoke(p1: String): Any {
        return fragment.onStringSelected39(p1)
    }
}
