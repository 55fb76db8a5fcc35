/*
 * Passes a View to the fragment's onViewSelected32 and returns whatever that method returns, typed
 * Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda32 (val fragment: ActivityDetailsFragment) : Function1<View, Any> {
    override fun invoke(p1: View): Any {
        return fragment.onViewSelected32(p1)
    }
}
