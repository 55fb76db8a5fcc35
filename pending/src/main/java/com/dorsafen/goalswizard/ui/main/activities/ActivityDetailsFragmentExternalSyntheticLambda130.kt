package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda130(Ljava/lang/CharSequence;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda130(@JvmField val fragment: ActivityDetailsFragment) : Function1<CharSequence, Any?> {
    /**
     * Passes the text to lambda130 untouched, empty text included, and returns its result to the
     * caller.
     */
    override fun invoke(text: CharSequence): Any? {
        return fragment.lambda130(text)
    }
}
