/*
 * Passes a View to the fragment's onViewSelected51 and returns that method's result, typed Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda51 (val fragment: ActivityDetailsFragment) : Function1<View, Any> {
    override fun invoke(p1: View): Any {
        return fragment.onViewSelected51(p1)
    }
}
