/*
 * Forwards clicks, with the held fragment and the clicked view, to onViewClicked; nothing else
 * happens here.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentExternalSyntheticLambda108(val fragment: ActivityDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityDetailsFragment.onViewClicked(fragment, view)
    }
}
