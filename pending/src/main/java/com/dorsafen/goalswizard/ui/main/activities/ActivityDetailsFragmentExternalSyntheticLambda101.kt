/*
 * Passes a nullable Date, with the held fragment, to onDateSelected and returns that call's result
 * unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsFragmentExternalSyntheticLambda101(val fragment: ActivityDetailsFragment) : Function1<Date?, Any?> {

    override fun invoke(date: Date?): Any? {
        return ActivityDetailsFragment.onDateSelected(fragment, date)
    }
}
