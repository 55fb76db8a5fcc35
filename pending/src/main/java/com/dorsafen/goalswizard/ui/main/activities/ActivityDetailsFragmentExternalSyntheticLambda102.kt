/*
 * Forwards nullable text, with the held fragment, to onTextEdited and returns its result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda102(val fragment: ActivityDetailsFragment) : Function1<CharSequence?, Any?> {

    override fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.onTextEdited(fragment, text)
    }
}
