/*
 * NumberPicker listener that sends the held fragment, the picker and the old and new values to a
 * static ActivityDetailsFragment method on every change.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda83(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$AmYhgmlYE3OsCmB0icKKLJuN6As`(fragment, picker, oldVal, newVal)
    }
}
