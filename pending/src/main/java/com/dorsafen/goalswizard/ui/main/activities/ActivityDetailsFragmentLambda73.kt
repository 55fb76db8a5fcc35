/*
 * Runnable whose run calls a static ActivityDetailsFragment method with only the held fragment as
 * argument.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda73(@JvmField val fragment: ActivityDetailsFragment) :
    Runnable {
    override fun run() {
        ActivityDetailsFragment.`$r8$lambda$RZdvKh0s2whx7TArB6MT_I7Jr1s`(fragment)
    }
}
