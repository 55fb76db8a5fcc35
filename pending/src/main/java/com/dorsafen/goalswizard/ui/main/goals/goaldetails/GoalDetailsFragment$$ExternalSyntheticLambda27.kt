/*
 * Listens for DatePicker date changes and sends the captured fragment, the picker, year,
 * zero-based month and day of month to a static GoalDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.goals.goaldetails

import android.widget.DatePicker

class `GoalDetailsFragment$$ExternalSyntheticLambda27` (
    @JvmField val `f$0`: GoalDetailsFragment) : DatePicker.OnDateChangedListener  {
    override fun onDateChanged(picker: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        GoalDetailsFragment.`$r8$lambda$qPNEGL13z2OwgTnH_SOQjOtGqXs`(`f$0`, picker, year, monthOfYear, dayOfMonth)
    }
}
