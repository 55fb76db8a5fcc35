/*
 * Forwards clicks, with the held fragment and the clicked view, to onOptionClicked; nothing else
 * happens here.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentExternalSyntheticLambda112(val fragment: ActivityDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityDetailsFragment.onOptionClicked(fragment, view)
    }
}
