package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda25(Ljava/util/List;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda25(@JvmField val fragment: ActivityDetailsFragment) : Function1<List<*>, Any?> {
    /**
     * Accepts a list of any element type and forwards it untouched; lambda25's result is returned
     * as given.
     */
    override fun invoke(list: List<*>): Any? {
        return fragment.lambda25(list)
    }
}
