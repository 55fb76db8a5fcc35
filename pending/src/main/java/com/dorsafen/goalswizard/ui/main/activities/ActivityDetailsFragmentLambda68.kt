/*
 * Sends each nullable Int it is invoked with, along with the held fragment, to a static
 * ActivityDetailsFragment method and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda68(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$Q4PrqIh3OB4_wTSZ29RZu8E2Kjg`(fragment, value)
    }
}
