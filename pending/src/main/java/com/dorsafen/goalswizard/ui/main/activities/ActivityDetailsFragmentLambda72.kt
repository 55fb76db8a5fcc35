/*
 * Takes nullable text and returns the result of a static ActivityDetailsFragment method called
 * with the held fragment and that CharSequence.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda72(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<CharSequence?, Any?> {
    override operator fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$jQugb3MWe8ZJTj2F58kClIFlFvA`(fragment, text)
    }
}
