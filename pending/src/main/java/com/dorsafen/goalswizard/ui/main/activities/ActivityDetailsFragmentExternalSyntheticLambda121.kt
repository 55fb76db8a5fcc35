/*
 * Forwards a nullable View, with the held fragment, to onViewReceived and returns its result
 * unchanged.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentExternalSyntheticLambda121(val fragment: ActivityDetailsFragment) : Function1<View?, Any?> {

    override fun invoke(view: View?): Any? {
        return ActivityDetailsFragment.onViewReceived(fragment, view)
    }
}
