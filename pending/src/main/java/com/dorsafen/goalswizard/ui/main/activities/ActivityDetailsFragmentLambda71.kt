/*
 * Function over a nullable Int; it forwards the fragment and the value to a static
 * ActivityDetailsFragment method and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda71(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$7mNuIXR_oLFQQMXuW_hgT7gsNzs`(fragment, value)
    }
}
