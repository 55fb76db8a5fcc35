/*
 * Runnable that, each time it runs, hands just the held fragment to a static
 * ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

class ActivityDetailsFragmentLambda74(@JvmField val fragment: ActivityDetailsFragment) :
    Runnable {
    override fun run() {
        ActivityDetailsFragment.`$r8$lambda$LLzG95vi9JrNdComADV_nK_4uPY`(fragment)
    }
}
