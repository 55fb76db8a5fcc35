package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda17(Ljava/lang/String;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda17(@JvmField val fragment: ActivityDetailsFragment) : Function1<String, Any?> {
    /**
     * Forwards the string unchanged, empty strings included, and returns lambda17's result as this
     * function's own value.
     */
    override fun invoke(value: String): Any? {
        return fragment.lambda17(value)
    }
}
