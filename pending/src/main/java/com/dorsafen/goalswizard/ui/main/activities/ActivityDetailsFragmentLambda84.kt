/*
 * Forwards each nullable Int, along with the held fragment, to a static ActivityDetailsFragment
 * method and returns that method's result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda84(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<Int?, Any?> {
    override operator fun invoke(value: Int?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$GEaX37oWluVGq1Cj9D3NWpe0QAU`(fragment, value)
    }
}
