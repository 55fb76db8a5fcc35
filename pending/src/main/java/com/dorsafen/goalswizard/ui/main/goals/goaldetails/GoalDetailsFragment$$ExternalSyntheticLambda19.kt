/*
 * Receives a nullable GPTResponse and passes it, together with the captured fragment, to a static
 * GoalDetailsFragment method whose result invoke returns.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import com.dorsafen.goalswizard.GPT.GPTResponse

class `GoalDetailsFragment$$ExternalSyntheticLambda19` (
    @JvmField val `f$0`: GoalDetailsFragment) : Function1<GPTResponse?, Any?>  {
    override fun invoke(response: GPTResponse?): Any? {
        return GoalDetailsFragment.`$r8$lambda$DUFzY5WfaV0gkTKe1ckm3y5_lyo`(`f$0`, response)
    }
}
