/*
 * Forwards each NumberPicker value change, with the picker and its old and new values, to the
 * fragment's onPickerChange40.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda40 (val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        fragment.onPickerChange40(picker, oldVal, newVal)
    }
}
