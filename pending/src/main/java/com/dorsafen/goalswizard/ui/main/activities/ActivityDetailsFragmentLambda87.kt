/*
 * Function over nullable text that calls a static ActivityDetailsFragment method with the held
 * fragment and the CharSequence, returning its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda87(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<CharSequence?, Any?> {
    override operator fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$7zOit8ARURblB2CE_8BNNXQVYNs`(fragment, text)
    }
}
