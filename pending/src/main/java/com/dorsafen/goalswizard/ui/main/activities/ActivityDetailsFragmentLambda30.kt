/*
 * Forwards each NumberPicker value change, with the picker and its old and new values, to the
 * fragment's onPickerChange30.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda30 (val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        fragment.onPickerChange30(picker, oldVal, newVal)
    }
}
