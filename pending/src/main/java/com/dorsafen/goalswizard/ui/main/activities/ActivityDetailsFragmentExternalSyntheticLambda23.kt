package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda23(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda23(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Forwards the click to lambda23 with the view unchanged; a null view is passed along, not
     * filtered.
     */
    override fun onClick(v: View?) {
        fragment.lambda23(v)
    }
}
