/*
 * Hands a PriorityType to the fragment's onPrioritySelected34 and returns that method's result as
 * Any, adding no logic.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.PriorityType

class ActivityDetailsFragmentLambda34 (val fragment: ActivityDetailsFragment) : Function1<PriorityType, Any> {
    override fun invoke(p1: PriorityType): Any {
        return fragment.onPrioritySelected34(p1)
    }
}
