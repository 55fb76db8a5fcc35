/*
 * Keeps a GoalDetailsFragment in f$0; calling invoke without arguments returns what a static
 * GoalDetailsFragment method yields for it.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

class `GoalDetailsFragment$$ExternalSyntheticLambda10` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function0<Any?>  {
    override fun invoke(): Any? {
        return GoalDetailsFragment.`$r8$lambda$eIshtabS5rdGmr_4m_H42TyEIWw`(`f$0`)
    }
}
