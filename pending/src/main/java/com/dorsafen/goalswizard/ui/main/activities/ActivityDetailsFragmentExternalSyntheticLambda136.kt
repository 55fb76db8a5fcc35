package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda136(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda136(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Each click goes to lambda136 with the view as received; null views are not filtered out
     * here.
     */
    override fun onClick(v: View?) {
        fragment.lambda136(v)
    }
}
