/*
 * Passes every list it receives, unchanged, to fragment.onListResult.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda90(val fragment : ActivityDetailsFragment) : (List<*>) -> Unit {
    override fun invoke(p1: List<*>): Unit = fragment.onListResult(p1)
}
