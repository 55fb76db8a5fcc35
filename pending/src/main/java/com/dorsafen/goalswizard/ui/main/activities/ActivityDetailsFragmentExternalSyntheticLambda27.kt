package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

// D8 desugaring generated class: adapts lambda27(Landroid/widget/NumberPicker;II)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/NumberPicker$OnValueChangeListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda27(@JvmField val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    /**
     * Both old and new values reach lambda27; the picker reference may be null and is forwarded
     * unchecked.
     */
    override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
        fragment.lambda27(numberPicker, oldVal, newVal)
    }
}
