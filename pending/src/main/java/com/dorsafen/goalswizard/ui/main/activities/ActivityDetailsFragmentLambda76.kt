/*
 * Date-change listener for SingleDateAndTimePicker: each change sends the held fragment, the
 * picker's displayed string and the chosen Date, either possibly null, to a static
 * ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import java.util.Date

class ActivityDetailsFragmentLambda76(@JvmField val fragment: ActivityDetailsFragment) :
    SingleDateAndTimePicker.OnDateChangedListener {
    override fun onDateChanged(displayed: String?, date: Date?) {
        ActivityDetailsFragment.`$r8$lambda$K3Jjydzytm5VOfQ2KXpJSXdQaE4`(fragment, displayed, date)
    }
}
