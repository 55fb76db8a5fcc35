/*
 * Relays NumberPicker value changes to onValuePicked with the held fragment; the picker instance
 * is passed too, identifying which picker changed.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentExternalSyntheticLambda123(val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(numberPicker: NumberPicker, oldValue: Int, newValue: Int) {
        ActivityDetailsFragment.onValuePicked(fragment, numberPicker, oldValue, newValue)
    }
}
