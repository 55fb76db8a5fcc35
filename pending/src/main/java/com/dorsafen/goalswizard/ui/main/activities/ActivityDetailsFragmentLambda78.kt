/*
 * Click listener; each click passes the held fragment and the clicked view, possibly null, to a
 * static ActivityDetailsFragment method.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda78(@JvmField val fragment: ActivityDetailsFragment) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        ActivityDetailsFragment.`$r8$lambda$mYtbHTbw_QZnn9kgC_IEXV5ZCzE`(fragment, view)
    }
}
