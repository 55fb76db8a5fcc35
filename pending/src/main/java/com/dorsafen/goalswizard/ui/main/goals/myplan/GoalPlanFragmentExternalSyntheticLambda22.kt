/*
 * Key listener that delegates to GoalPlanFragment.onKey22. Its Boolean result goes back to the
 * view and tells it whether the key event was consumed.
 */
package com.dorsafen.goalswizard.ui.main.goals.myplan

import android.view.KeyEvent
import android.view.View

class GoalPlanFragmentExternalSyntheticLambda22(
    val fragment: GoalPlanFragment
) : View.OnKeyListener {

    override fun onKey(view: View, i: Int, keyEvent: KeyEvent): Boolean {
        return GoalPlanFragment.onKey22(fragment, view, i, keyEvent)
    }
}
