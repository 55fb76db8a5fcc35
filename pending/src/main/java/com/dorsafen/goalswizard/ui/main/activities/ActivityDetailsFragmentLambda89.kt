/*
 * Click listener that relays the held fragment and the clicked view to a static
 * ActivityDetailsFragment method, nothing more.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda89(@JvmField val fragment: ActivityDetailsFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        ActivityDetailsFragment.`$r8$lambda$nNRICFqvenXsvqHvPCcvu08i8eI`(fragment, view)
    }
}
