/*
 * NumberPicker change listener that forwards the fragment together with the picker and its old and
 * new values to a static ActivityDetailsFragment method, unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda80(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker?, oldVal: Int, newVal: Int) {
        ActivityDetailsFragment.`$r8$lambda$ZrAxQVfGNKuHMfYO7nqPtj7EgNA`(fragment, picker, oldVal, newVal)
    }
}
