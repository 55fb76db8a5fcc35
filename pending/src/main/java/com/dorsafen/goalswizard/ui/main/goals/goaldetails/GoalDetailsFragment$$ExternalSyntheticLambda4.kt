/*
 * Function over a nullable Int that forwards the value with the captured fragment to a static
 * GoalDetailsFragment method and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda4` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<Int?, Any?>  {
    override fun invoke(value: Int?): Any? {
        return GoalDetailsFragment.`$r8$lambda$LnELu0OPRl0kF_D1UrO_QeEdLZw`(`f$0`, value)
    }
}
