package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda3(Ljava/lang/CharSequence;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda3(@JvmField val fragment: ActivityDetailsFragment) : Function1<CharSequence, Any?> {
    /**
     * Passes the text straight through and returns lambda3's result unchanged to whoever invokes
     * this function.
     */
    override fun invoke(text: CharSequence): Any? {
        return fragment.lambda3(text)
    }
}
