package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda138(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda138(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * The clicked view, possibly null, is forwarded to lambda138 unchanged; the listener pins the
     * fragment in memory.
     */
    override fun onClick(v: View?) {
        fragment.lambda138(v)
    }
}
