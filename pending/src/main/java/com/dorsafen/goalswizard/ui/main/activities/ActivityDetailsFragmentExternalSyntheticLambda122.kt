/*
 * Forwards nullable text, with the held fragment, to onTextUpdated and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda122(val fragment: ActivityDetailsFragment) : Function1<CharSequence?, Any?> {

    override fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.onTextUpdated(fragment, text)
    }
}
