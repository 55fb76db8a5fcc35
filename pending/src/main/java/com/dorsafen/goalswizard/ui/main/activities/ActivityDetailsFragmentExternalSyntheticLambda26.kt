package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

// D8 desugaring generated class: adapts lambda26(I)Ljava/lang/String; from com.dorsafen.goalswizard.ui.main.activities.ActivityDetailsFragment to the Java SAM interface Landroid/widget/NumberPicker$Formatter;.
class ActivityDetailsFragmentExternalSyntheticLambda26 : NumberPicker.Formatter {
    /**
     * Keeps no fragment reference; lambda26 is static, and its string, possibly null, labels the
     * picker value.
     */
    override fun format(value: Int): String? {
        return ActivityDetailsFragment.lambda26(value)
    }
}
