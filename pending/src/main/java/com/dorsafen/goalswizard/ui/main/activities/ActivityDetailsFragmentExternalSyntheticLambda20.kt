package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda20(Landroid/view/View;Z)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnFocusChangeListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda20(@JvmField val fragment: ActivityDetailsFragment) : View.OnFocusChangeListener {
    /**
     * Fires on both gaining and losing focus; hasFocus tells the two apart, and lambda20 receives
     * both cases.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        fragment.lambda20(v, hasFocus)
    }
}
