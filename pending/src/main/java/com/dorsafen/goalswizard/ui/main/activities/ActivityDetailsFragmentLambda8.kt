/*
 * Listens for NumberPicker value changes and relays the held fragment, the picker, the previous
 * value and the new value to a static ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda8(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$WT1S0WR6y4I6RfdzDu7yfgNkLCE`(fragment, picker, oldVal, newVal)
    }
}
