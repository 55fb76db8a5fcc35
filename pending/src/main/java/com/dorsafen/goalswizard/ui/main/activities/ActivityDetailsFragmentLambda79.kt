/*
 * NumberPicker formatter whose label for each integer value is produced by a static
 * ActivityDetailsFragment method given the held fragment and value.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

class ActivityDetailsFragmentLambda79(@JvmField val fragment: ActivityDetailsFragment) :
    NumberPicker.Formatter {
    override fun format(value: Int): String? {
        return ActivityDetailsFragment.`$r8$lambda$wrTD4sQe8oXuLtUo2vBr6cLgnRM`(fragment, value)
    }
}
