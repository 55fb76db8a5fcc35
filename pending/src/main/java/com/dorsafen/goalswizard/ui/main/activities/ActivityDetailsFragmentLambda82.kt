package com.dorsafen.goalswizard.ui.main.activities

import android.widget.NumberPicker

/**
 * Keeps no fields, so the formatted text depends only on the value.
 */
class ActivityDetailsFragmentLambda82 : NumberPicker.Formatter {
    override fun format(value: Int): String? {
        return ActivityDetailsFragment.`$r8$lambda$sX02ewUnQDzQhS1QY0pzj8NzQKw`(value)
    }
}
