/*
 * Forwards each date change from the SingleDateAndTimePicker, with the displayed text and the
 * Date, to the fragment's onDateChanged53.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import java.util.Date

class ActivityDetailsFragmentLambda53 (val fragment: ActivityDetailsFragment) : SingleDateAndTimePicker.OnDateChangedListener {
    override fun onDateChanged(displayed: String, date: Date) {
        fragment.onDateChanged53(displayed, date)
    }
}
