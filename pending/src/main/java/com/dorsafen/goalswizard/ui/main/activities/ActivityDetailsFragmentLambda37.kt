/*
 * Forwards each checked-state change of a CompoundButton, with the button and its new state, to
 * the fragment's onCheckedChange38.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.CompoundButton

class ActivityDetailsFragmentLambda37 (val fragment: ActivityDetailsFragment) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        fragment.onCheckedChange37(button, isChecked)
    }
}
