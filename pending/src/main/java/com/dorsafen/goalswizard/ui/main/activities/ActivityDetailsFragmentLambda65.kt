/*
 * Click listener that forwards the held fragment and the clicked view to a static
 * ActivityDetailsFragment method, with no other work.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda65(@JvmField val fragment: ActivityDetailsFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        ActivityDetailsFragment.`$r8$lambda$8q0jsXrd4cLoIvf2Nah1x3RyuGc`(fragment, view)
    }
}
