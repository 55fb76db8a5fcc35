/*
 * Passes an Int to the fragment's onIntSelected6 and returns its result unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda6 (val fragment: ActivityDetailsFragment) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return fragment.onIntSelected6(p1)
    }
}
