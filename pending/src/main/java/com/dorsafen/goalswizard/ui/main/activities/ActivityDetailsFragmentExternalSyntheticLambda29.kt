package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

// D8 desugaring generated class: adapts lambda29(I)Ljava/lang/String; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/NumberPicker$Formatter;.
class ActivityDetailsFragmentExternalSyntheticLambda29 : NumberPicker.Formatter {
    /**
     * Holds no fragment, so lambda29 is called statically; its returned string, possibly null, is
     * the picker's label.
     */
    override fun format(value: Int): String? {
        return ActivityDetailsFragment.lambda29(value)
    }
}
