/*
 * Passes a View to the fragment's onViewSelected36 and returns that method's result, typed Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda36 (val fragment: ActivityDetailsFragment) : Function1<View, Any> {
    override fun invoke(p1: View): Any {
        return fragment.onViewSelected36(p1)
    }
}
