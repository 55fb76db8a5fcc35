/*
 * Passes a CharSequence to the fragment's onCharSequenceSelected58 and returns that method's
 * result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda58 (val fragment: ActivityDetailsFragment) : Function1<CharSequence, Any> {
    override fun invoke(p1: CharSequence): Any {
        return fragment.onCharSequenceSelected58(p1)
    }
}
