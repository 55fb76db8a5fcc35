/*
 * Passes a CharSequence to the fragment's onCharSequenceSelected50 and returns that method's
 * result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda50 (val fragment: ActivityDetailsFragment) : Function1<CharSequence, Any> {
    override fun invoke(p1: CharSequence): Any {
        return fragment.onCharSequenceSelected50(p1)
    }
}
