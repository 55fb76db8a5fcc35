package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda134(Ljava/lang/CharSequence;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda134(@JvmField val fragment: ActivityDetailsFragment) : Function1<CharSequence, Any?> {
    /**
     * The text reaches lambda134 exactly as received, empty included, and its result is returned
     * unchanged.
     */
    override fun invoke(text: CharSequence): Any? {
        return fragment.lambda134(text)
    }
}
