/*
 * Relays NumberPicker value changes to onPickerValueChanged with the held fragment; oldValue and
 * newValue lie within the picker's configured range.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentExternalSyntheticLambda113(val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {

    override fun onValueChange(numberPicker: NumberPicker, oldValue: Int, newValue: Int) {
        ActivityDetailsFragment.onPickerValueChanged(fragment, numberPicker, oldValue, newValue)
    }
}
