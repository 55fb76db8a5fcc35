package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

// D8 desugaring generated class: adapts lambda18(Landroid/view/View;)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/view/View$OnClickListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda18(@JvmField val fragment: ActivityDetailsFragment) : View.OnClickListener {
    /**
     * Each click reaches lambda18 with the clicked view, or null, passed through without any check
     * here.
     */
    override fun onClick(v: View?) {
        fragment.lambda18(v)
    }
}
