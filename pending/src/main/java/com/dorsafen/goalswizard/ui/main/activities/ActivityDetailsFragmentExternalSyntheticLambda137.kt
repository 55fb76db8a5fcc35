package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda137(Ljava/lang/Boolean;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda137(@JvmField val fragment: ActivityDetailsFragment) : Function1<Boolean, Any?> {
    /**
     * Passes the Boolean flag to lambda137 and returns its result; the declared type admits no
     * null value.
     */
    override fun invoke(value: Boolean): Any? {
        return fragment.lambda137(value)
    }
}
