/*
 * NumberPicker listener that, on every value change, passes the held fragment, the picker and both
 * old and new values to a static ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda70(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$_ci0G2LvHZVL4OJaK1q3Qmh_AJw`(fragment, picker, oldVal, newVal)
    }
}
