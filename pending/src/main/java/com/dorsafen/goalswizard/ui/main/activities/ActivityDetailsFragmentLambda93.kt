package com.dorsafen.goalswizard.ui.main.activities

/**
 * Forwards each CharSequence to fragment.onTextResult without altering it, null included.
 */
class ActivityDetailsFragmentLambda93(val fragment : ActivityDetailsFragment) : (CharSequence?) -> Unit {
    override fun invoke(p1: CharSequence?): Unit = fragment.onTextResult(p1)
}
