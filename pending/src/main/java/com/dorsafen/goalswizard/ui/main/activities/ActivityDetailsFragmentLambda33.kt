/*
 * Passes a List of any element type to the fragment's onListSelected33 and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda33 (val fragment: ActivityDetailsFragment) : Function1<List<*>, Any> {
    override fun invoke(p1: List<*>): Any {
        return fragment.onListSelected33(p1)
    }
}
