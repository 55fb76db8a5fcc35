/*
 * Relays each NumberPicker value change to the fragment's onPickerValueChanged handler.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda91(val fragment : ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    /**
     * p1 and p2 are the picker's old and new values, passed on in that order.
     */
    override fun onValueChange(view: NumberPicker, p1: Int, p2: Int): Unit = fragment.onPickerValueChanged(view, p1, p2)
}
