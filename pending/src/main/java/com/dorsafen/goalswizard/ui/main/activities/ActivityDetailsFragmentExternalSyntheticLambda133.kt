package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda133(Ljava/lang/Integer;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda133(@JvmField val fragment: ActivityDetailsFragment) : Function1<Int, Any?> {
    /**
     * Forwards the number unchanged to lambda133 and returns its result; no range check happens
     * before forwarding.
     */
    override fun invoke(value: Int): Any? {
        return fragment.lambda133(value)
    }
}
