package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda141(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda141(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Forwards the click to lambda141 with the view unchanged; a null view is passed along without
     * any check.
     */
    override fun onClick(v: View?) {
        fragment.lambda141(v)
    }
}
