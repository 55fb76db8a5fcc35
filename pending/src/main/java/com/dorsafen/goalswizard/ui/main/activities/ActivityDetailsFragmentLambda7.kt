/*
 * Function over a nullable String that calls a static ActivityDetailsFragment method with the held
 * fragment and the string, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda7(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<String?, Any?> {
    override operator fun invoke(text: String?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$SduVMR8AMK7o0IjMTghkluEke6I`(fragment, text)
    }
}
