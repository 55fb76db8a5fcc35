/*
 * Adapts a GoalDetailsFragment into a no-argument function whose invoke returns a static fragment
 * method's result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda0` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function0<Any?>  {
    override fun invoke(): Any? {
        return GoalDetailsFragment.`$r8$lambda$Vc8ZvUsKXBTysWJOlO_0lEOS8sE`(`f$0`)
    }
}
