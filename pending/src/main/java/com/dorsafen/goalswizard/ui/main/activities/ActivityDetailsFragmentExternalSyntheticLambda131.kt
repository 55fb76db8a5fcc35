package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda131(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda131(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * The clicked view, null included, goes straight to lambda131; this listener keeps the
     * fragment reachable.
     */
    override fun onClick(v: View?) {
        fragment.lambda131(v)
    }
}
