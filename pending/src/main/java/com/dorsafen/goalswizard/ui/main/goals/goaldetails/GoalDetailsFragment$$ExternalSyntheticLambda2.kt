/*
 * Captures nothing; invoke passes its nullable Map directly to a static GoalDetailsFragment method
 * and returns the result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda2`() : Function1<Map<*, *>?, Any?>  {
    override fun invoke(map: Map<*, *>?): Any? {
        return GoalDetailsFragment.`$r8$lambda$0I3eap7imF_GD8D1QLyv1OFWw5A`(map)
    }
}
