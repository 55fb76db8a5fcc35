/*
 * Function over a nullable Int that hands the fragment and the value to a static
 * ActivityDetailsFragment method and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda9(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$4zQgvZVMyxcM6kjuwNgOuMSTz0o`(fragment, value)
    }
}
