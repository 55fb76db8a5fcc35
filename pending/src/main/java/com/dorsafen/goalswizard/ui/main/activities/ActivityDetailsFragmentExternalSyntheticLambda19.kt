package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda19(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda19(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Forwards the click to lambda19 unchanged; keeping this listener keeps the fragment reachable
     * through its field.
     */
    override fun onClick(v: View?) {
        fragment.lambda19(v)
    }
}
