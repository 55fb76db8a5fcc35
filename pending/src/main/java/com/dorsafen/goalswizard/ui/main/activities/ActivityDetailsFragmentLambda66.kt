/*
 * Function over a nullable Int; the fragment and that value, null included, go to a static
 * ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda66(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$ZFFHKCsSr9DHzkB4TPZ8S1qXz1A`(fragment, value)
    }
}
