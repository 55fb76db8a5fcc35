/*
 * Forwards a nullable Date, with the held fragment, to onDateChosen and returns that call's
 * result.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsFragmentExternalSyntheticLambda12(val fragment: ActivityDetailsFragment) : Function1<Date?, Any?> {

    override fun invoke(date: Date?): Any? {
        return ActivityDetailsFragment.onDateChosen(fragment, date)
    }
}
