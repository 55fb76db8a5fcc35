/*
 * Passes a Boolean to the fragment's onBooleanSelected47 and returns that method's result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda47 (val fragment: ActivityDetailsFragment) : Function1<Boolean, Any> {
    override fun invoke(p1: Boolean): Any {
        return fragment.onBooleanSelected47(p1)
    }
}
