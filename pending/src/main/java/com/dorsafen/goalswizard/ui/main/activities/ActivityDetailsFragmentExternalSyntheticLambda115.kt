/*
 * Relays NumberPicker value changes to onNumberPicked with the held fragment, passing the picker
 * and both the previous and new values unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentExternalSyntheticLambda115(val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(numberPicker: NumberPicker, oldValue: Int, newValue: Int) {
        ActivityDetailsFragment.onNumberPicked(fragment, numberPicker, oldValue, newValue)
    }
}
