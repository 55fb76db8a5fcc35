/*
 * NumberPicker change listener: whenever the picker's value changes, the fragment, the picker, the
 * old value and the new value go unchanged to a static ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda63(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$_cyKabb82b_Ij_2WpWXWQYAqZes`(fragment, picker, oldVal, newVal)
    }
}
