/*
 * Date picker listener bound to a fragment; each change forwards the fragment, picker, year, month
 * as DatePicker reports it (zero-based) and day of month to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.widget.DatePicker

class `GoalDetailsFragment$$ExternalSyntheticLambda23` (
    @JvmField val `f$0`: GoalDetailsFragment) : DatePicker.OnDateChangedListener  {
    override fun onDateChanged(picker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        GoalDetailsFragment.`$r8$lambda$mrD9wF6_Qu7YVOTyEe8Q0OB0PfA`(`f$0`, picker, year, monthOfYear, dayOfMonth)
    }
}
