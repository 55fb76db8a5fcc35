package com.dorsafen.goalswizard.ui.main.activities

// D8 desugaring generated class: adapts lambda139(Ljava/util/Map;)Ljava/lang/Object; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Lkotlin/jvm/functions/Function1;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda139(@JvmField val fragment: ActivityDetailsFragment) : Function1<MutableMap<String, String?>, Any?> {
    /**
     * The same mutable map is forwarded without copying, so changes lambda139 makes are visible to
     * the caller; values may be null.
     */
    override fun invoke(map: MutableMap<String, String?>): Any? {
        return fragment.lambda139(map)
    }
}
