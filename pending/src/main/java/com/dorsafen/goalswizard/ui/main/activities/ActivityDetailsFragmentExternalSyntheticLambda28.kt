package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda28(Ljava/lang/Integer;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda28(@JvmField val fragment: ActivityDetailsFragment) : Function1<Int, Any?> {
    /**
     * Forwards the number and returns lambda28's result; the Int parameter here never carries a
     * null value.
     */
    override fun invoke(value: Int): Any? {
        return fragment.lambda28(value)
    }
}
