package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda16(Ljava/lang/Boolean;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda16(@JvmField val fragment: ActivityDetailsFragment) : Function1<Boolean, Any?> {
    /**
     * Forwards the non-null Boolean flag and returns lambda16's result unchanged to the caller of
     * this function.
     */
    override fun invoke(value: Boolean): Any? {
        return fragment.lambda16(value)
    }
}
