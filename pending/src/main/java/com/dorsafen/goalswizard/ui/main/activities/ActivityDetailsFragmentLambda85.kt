/*
 * Field-free NumberPicker formatter; a static ActivityDetailsFragment method turns each value
 * alone into the displayed label.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda85 : NumberPicker.Formatter {
    override fun format(value: Int): String? {
        return ActivityDetailsFragment.`$r8$lambda$3rvd_317txuSg_N_l8mwJtow4XM`(value)
    }
}
