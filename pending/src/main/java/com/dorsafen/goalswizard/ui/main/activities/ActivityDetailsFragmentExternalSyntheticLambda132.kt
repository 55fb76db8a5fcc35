package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

// D8 desugaring generated class: adapts lambda132(Landroid/widget/NumberPicker;II)V from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/NumberPicker$OnValueChangeListener;.
// Constructor: (Lcom/dorsafen/goalswizard/ui/main/activities/ActivityDetailsFragment;)V
class ActivityDetailsFragmentExternalSyntheticLambda132(@JvmField val fragment: ActivityDetailsFragment) : NumberPicker.OnValueChangeListener {
    /**
     * Forwards old then new value to lambda132; swapping the argument order would invert the
     * change it sees.
     */
    override fun onValueChange(numberPicker: NumberPicker?, oldVal: Int, newVal: Int) {
        fragment.lambda132(numberPicker, oldVal, newVal)
    }
}
