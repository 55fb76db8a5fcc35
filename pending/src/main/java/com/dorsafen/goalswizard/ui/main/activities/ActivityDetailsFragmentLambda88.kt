/*
 * Function taking a nullable View; it returns the result of a static ActivityDetailsFragment
 * method called with the held fragment and that view.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda88(@JvmField val fragment: ActivityDetailsFragment) :
    Function1<View?, Any?> {
    override operator fun invoke(view: View?): Any? {
        return ActivityDetailsFragment.`$r8$lambda$V1pMOt1Q6xSDNybdA1Ov0IsdEn4`(fragment, view)
    }
}
