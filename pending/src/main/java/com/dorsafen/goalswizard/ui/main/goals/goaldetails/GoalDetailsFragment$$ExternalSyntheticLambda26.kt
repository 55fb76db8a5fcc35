/*
 * Bound to an LCollapsingLayout rather than a fragment; when invoked with a nullable View, the
 * layout and view go to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.view.View
import com.dorsafen.goalswizard.widgets.LCollapsingLayout

class `GoalDetailsFragment$$ExternalSyntheticLambda26` (
    @JvmField val `f$0`: LCollapsingLayout) : Function1<View?, Any?>  {
    override fun invoke(view: View?): Any? {
        return GoalDetailsFragment.`$r8$lambda$osTzu1ZMpZnxTn5FiVyM47aRYDM`(`f$0`, view)
    }
}
