package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda24(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda24(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * The clicked view, possibly null, goes straight to lambda24; the fragment reference stays
     * alive with this listener.
     */
    override fun onClick(v: View?) {
        fragment.lambda24(v)
    }
}
