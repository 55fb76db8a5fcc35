package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda129(Ljava/lang/Integer;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda129(@JvmField val fragment: ActivityDetailsFragment) : Function1<Int, Any?> {
    /**
     * Hands the number to lambda129 and returns its result; the parameter is a plain Int, never
     * null.
     */
    override fun invoke(value: Int): Any? {
        return fragment.lambda129(value)
    }
}
