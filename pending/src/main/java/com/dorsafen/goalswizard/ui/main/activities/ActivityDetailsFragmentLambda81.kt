/*
 * Function over a nullable Int: the held fragment and the value go to a static
 * ActivityDetailsFragment method, whose result is returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda81(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$eFdhwS614VdOGNjQ6icMHhiQYpQ`(fragment, value)
    }
}
