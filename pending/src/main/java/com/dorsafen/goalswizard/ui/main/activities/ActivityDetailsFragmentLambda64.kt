/*
 * Turns a nullable CharSequence into a call on a static ActivityDetailsFragment method with the
 * held fragment, returning that call's result to the invoker.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda64(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<CharSequence?, Any?> {
    override operator fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$1nHXjFIJgWu_wC_duNpOCxGBWYs`(fragment, text)
    }
}
