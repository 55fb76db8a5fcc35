package com.dorsafen.goalswizard.ui.main.activities

import com.dorsafen.goalswizard.wizard.database.models.Goal

// D8 desugaring generated class: adapts lambda22(Lcom/dorsafen/goalswizard/wizard/database/models/Goal;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda22(@JvmField val fragment: ActivityDetailsFragment) : Function1<Goal, Any?> {
    /**
     * The goal is declared non-null and forwarded as is; lambda22's return value passes back to
     * the caller unchanged.
     */
    override fun invoke(goal: Goal): Any? {
        return fragment.lambda22(goal)
    }
}
