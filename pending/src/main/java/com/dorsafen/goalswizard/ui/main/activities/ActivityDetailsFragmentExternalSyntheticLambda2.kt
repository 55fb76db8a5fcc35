package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda2(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda2(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Forwards the click with the view as received, null included; the listener holds a strong
     * reference to the fragment.
     */
    override fun onClick(v: View?) {
        fragment.lambda2(v)
    }
}
