/*
 * Function over a nullable Int that returns what a static ActivityDetailsFragment method yields
 * for the held fragment and that value.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda77(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$XjODzZqiyF8qhoCEZyqe10fsiC8`(fragment, value)
    }
}
