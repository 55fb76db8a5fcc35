/*
 * Takes a nullable List and forwards it with the captured fragment to a static GoalDetailsFragment
 * method, returning that method's result.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda20` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<List<*>?, Any?>  {
    override fun invoke(items: List<*>?): Any? {
        return GoalDetailsFragment.`$r8$lambda$g2_WxUjMXSxcx6P4Ud9cknyR_qI`(`f$0`, items)
    }
}
