/*
 * No-argument function over the captured fragment, returning whatever a static GoalDetailsFragment
 * method returns when given it.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda12` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function0<Any?>  {
    override fun invoke(): Any? {
        return GoalDetailsFragment.`$r8$lambda$UVItUW68EEKAcquGNUPX5QHTjzA`(`f$0`)
    }
}
