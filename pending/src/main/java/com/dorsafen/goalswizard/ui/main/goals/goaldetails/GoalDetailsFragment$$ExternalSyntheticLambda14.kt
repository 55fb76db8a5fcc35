/*
 * One-argument function over a nullable View; the view and the captured fragment go to a static
 * GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View

class `GoalDetailsFragment$$ExternalSyntheticLambda14` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<View?, Any?>  {
    override fun invoke(view: View?): Any? {
        return GoalDetailsFragment.`$r8$lambda$V2_syNxs5qP5Oa1XChx3xX55Ads`(`f$0`, view)
    }
}
