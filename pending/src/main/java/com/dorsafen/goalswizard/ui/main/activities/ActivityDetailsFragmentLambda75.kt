/*
 * Function over a nullable list of any element type, forwarded with the held fragment to a static
 * ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda75(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<List<*>?, Any?> {
    override operator fun invoke(items: List<*>?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$3X5_7MTSkICHK_0NjHISG8EfI5w`(fragment, items)
    }
}
