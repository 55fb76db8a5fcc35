package com.dorsafen.goalswizard.ui.main.activities

import java.util.Date

/**
 * Forwards each Date to fragment.onDateResult, passing a null date on as is.
 */
class ActivityDetailsFragmentLambda96(val fragment : ActivityDetailsFragment) : (Date?) -> Unit {
    override fun invoke(p1: Date?): Unit = fragment.onDateResult(p1)
}
