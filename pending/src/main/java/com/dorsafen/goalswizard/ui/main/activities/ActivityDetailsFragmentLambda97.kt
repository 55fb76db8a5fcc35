package com.dorsafen.goalswizard.ui.main.activities

/**
 * Passes each CharSequence to fragment.onTextEntered; its non-null type keeps null from reaching
 * it.
 */
class ActivityDetailsFragmentLambda97(val fragment : ActivityDetailsFragment) : (CharSequence) -> Unit {
    override fun invoke(p1: CharSequence): Unit = fragment.onTextEntered(p1)
}
