/*
 * Forwards focus changes to onFocusChanged with the held fragment; hasFocus is true on gaining
 * focus and false on losing it.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentExternalSyntheticLambda109(val fragment: ActivityDetailsFragment) : View.OnFocusChangeListener {

    override fun onFocusChange(view: View, hasFocus: Boolean) {
        ActivityDetailsFragment.onFocusChanged(fragment, view, hasFocus)
    }
}
