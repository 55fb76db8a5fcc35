/*
 * Two-argument function that hands the captured fragment, goal and ContextMenuDialogFragment to
 * GoalPlanFragment.menuItemSelected30. The first argument goes through unchanged, and the second
 * is cast to android.view.MenuItem, so any other type throws.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.MenuItem
import com.dorsafen.goalswizard.dialogs.ContextMenuDialogFragment
import com.dorsafen.goalswizard.wizard.database.models.Goal

class GoalPlanFragmentExternalSyntheticLambda30(
    val fragment: GoalPlanFragment,
    val goal: Goal,
    val contextMenuDialogFragment: ContextMenuDialogFragment
) : Function2<Any?, Any?, Any?> {

    override fun invoke(obj: Any?, obj2: Any?): Any? {
        return GoalPlanFragment.menuItemSelected30(fragment, goal, contextMenuDialogFragment, obj, obj2 as MenuItem)
    }
}
