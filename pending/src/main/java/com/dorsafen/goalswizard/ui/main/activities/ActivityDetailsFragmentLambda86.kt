/*
 * On each NumberPicker value change, passes the held fragment, the picker and the old and new
 * values straight to a static ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda86(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$tIv2UCRoYh30xQahulNykAzRb8g`(fragment, picker, oldVal, newVal)
    }
}
