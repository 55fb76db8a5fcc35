/*
 * Takes a nullable Goal and passes it, along with the captured fragment, to a static
 * GoalDetailsFragment method; invoke returns that method's result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import com.dorsafen.goalswizard.wizard.database.models.Goal

class `GoalDetailsFragment$$ExternalSyntheticLambda5` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<Goal?, Any?>  {
    override fun invoke(goal: Goal?): Any? {
        return GoalDetailsFragment.`$r8$lambda$x7j0C9SrDFKfnFnzhIEJK2843Fw`(`f$0`, goal)
    }
}
