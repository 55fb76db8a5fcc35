/*
 * Takes a nullable Int and forwards it with the captured fragment to a static GoalDetailsFragment
 * method, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda15` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<Int?, Any?>  {
    override fun invoke(value: Int?): Any? {
        return GoalDetailsFragment.`$r8$lambda$YxABMLYWLWszU2dKuCNewZxISHw`(`f$0`, value)
    }
}
