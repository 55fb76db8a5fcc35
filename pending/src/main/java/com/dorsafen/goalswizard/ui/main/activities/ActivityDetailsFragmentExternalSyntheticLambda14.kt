package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda14(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda14(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * The view goes to lambda14 exactly as received; nothing here checks for null before
     * forwarding the click.
     */
    override fun onClick(v: View?) {
        fragment.lambda14(v)
    }
}
