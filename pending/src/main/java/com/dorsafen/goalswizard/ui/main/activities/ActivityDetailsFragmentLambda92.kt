package com.dorsafen.goalswizard.ui.main.activities

/**
 * Hands each Int to fragment.onIntResult, passing null on unchanged.
 */
class ActivityDetailsFragmentLambda92(val fragment : ActivityDetailsFragment) : (Int?) -> Unit {
    override fun invoke(p1: Int?): Unit = fragment.onIntResult(p1)
}
