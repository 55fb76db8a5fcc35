/*
 * Forwards the argument to GoalPlanFragment.handleMenuItem31 with the fragment, after casting it
 * to the app's datamodels MenuItem rather than android.view.MenuItem.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import com.dorsafen.goalswizard.datamodels.MenuItem

class GoalPlanFragmentExternalSyntheticLambda31(
    val fragment: GoalPlanFragment
) : Function1<Any?, Any?> {

    override fun invoke(obj: Any?): Any? {
        return GoalPlanFragment.handleMenuItem31(fragment, obj as MenuItem)
    }
}
