/*
 * Forwards nullable text, with the held fragment, to onTextTyped and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda127(val fragment: ActivityDetailsFragment) : Function1<CharSequence?, Any?> {

    override fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.onTextTyped(fragment, text)
    }
}
