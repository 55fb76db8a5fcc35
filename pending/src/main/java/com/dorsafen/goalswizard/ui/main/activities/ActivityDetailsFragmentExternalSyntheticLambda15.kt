package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda15(Ljava/util/List;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda15(@JvmField val fragment: ActivityDetailsFragment) : Function1<List<String>, Any?> {
    /**
     * The list is handed over as-is, empty lists included, and lambda15's result becomes this
     * call's return value.
     */
    override fun invoke(list: List<String>): Any? {
        return fragment.lambda15(list)
    }
}
