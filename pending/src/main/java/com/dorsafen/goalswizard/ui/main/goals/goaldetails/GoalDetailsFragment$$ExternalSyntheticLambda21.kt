/*
 * Holds an LCollapsingLayout instead of the fragment; invoking it with a nullable View passes the
 * layout and the view to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View
import com.dorsafen.goalswizard.widgets.LCollapsingLayout

class `GoalDetailsFragment$$ExternalSyntheticLambda21` (
    @JvmField val `f$0`: LCollapsingLayout) : Function1<View?, Any?>  {
    override fun invoke(view: View?): Any? {
        return GoalDetailsFragment.`$r8$lambda$D4stRFpCFP3Jkn8rM8fHzZHgT2M`(`f$0`, view)
    }
}
