package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda21(Ljava/util/List;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda21(@JvmField val fragment: ActivityDetailsFragment) : Function1<List<*>, Any?> {
    /**
     * The list's element type is unchecked here, so lambda21 receives whatever elements arrive,
     * empty lists included.
     */
    override fun invoke(list: List<*>): Any? {
        return fragment.lambda21(list)
    }
}
