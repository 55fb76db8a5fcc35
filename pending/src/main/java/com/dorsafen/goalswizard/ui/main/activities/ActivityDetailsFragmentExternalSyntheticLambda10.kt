/*
 * Passes nullable text unchanged, with the held fragment, to onTextChanged and returns that call's
 * result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda10(val fragment: ActivityDetailsFragment) : Function1<CharSequence?, Any?> {

    override fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.onTextChanged(fragment, text)
    }
}
