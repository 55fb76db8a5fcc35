/*
 * Forwards nullable text, with the held fragment, to onTextInput and returns that call's result.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentExternalSyntheticLambda118(val fragment: ActivityDetailsFragment) : Function1<CharSequence?, Any?> {

    override fun invoke(text: CharSequence?): Any? {
        return ActivityDetailsFragment.onTextInput(fragment, text)
    }
}
