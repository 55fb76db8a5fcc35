/*
 * Passes a Date to the fragment's onDateSelected56 and returns that method's result as Any.
 */
package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

class ActivityDetailsFragmentLambda56 (val fragment: ActivityDetailsFragment) : Function1<Date, Any> {
    override fun invoke(p1: Date): Any {
        return fragment.onDateSelected56(p1)
    }
}
