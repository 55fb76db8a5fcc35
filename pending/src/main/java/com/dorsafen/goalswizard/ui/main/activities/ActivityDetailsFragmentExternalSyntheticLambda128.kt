package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

// D8 desugaring generated class: adapts lambda128(Landroid/widget/NumberPicker;II)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/NumberPicker$OnValueChangeListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda128(@JvmField val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    /**
     * Old and new picker values are forwarded in that order; a null picker reference is passed
     * along unchecked.
     */
    override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
        fragment.lambda128(numberPicker, oldVal, newVal)
    }
}
