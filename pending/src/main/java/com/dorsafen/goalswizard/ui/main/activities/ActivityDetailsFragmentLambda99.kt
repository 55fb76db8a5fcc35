package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

/**
 * Passes the non-null View it is invoked with to fragment.onViewSelected.
 */
class ActivityDetailsFragmentLambda99(val fragment : ActivityDetailsFragment) : (View) -> Unit {
    override fun invoke(p1: View): Unit = fragment.onViewSelected(p1)
}
