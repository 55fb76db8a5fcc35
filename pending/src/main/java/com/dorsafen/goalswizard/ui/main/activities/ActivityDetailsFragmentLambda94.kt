package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

/**
 * Passes the non-null View it is called with to fragment.onViewResult.
 */
class ActivityDetailsFragmentLambda94(val fragment : ActivityDetailsFragment) : (View) -> Unit {
    override fun invoke(p1: View): Unit = fragment.onViewResult(p1)
}
