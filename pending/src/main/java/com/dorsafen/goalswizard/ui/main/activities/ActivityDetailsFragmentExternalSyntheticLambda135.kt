package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda135(Ljava/lang/Boolean;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda135(@JvmField val fragment: ActivityDetailsFragment) : Function1<Boolean, Any?> {
    /**
     * Forwards the non-null Boolean flag to lambda135 and returns whatever lambda135 produces,
     * unchanged, to the caller.
     */
    override fun invoke(value: Boolean): Any? {
        return fragment.lambda135(value)
    }
}
