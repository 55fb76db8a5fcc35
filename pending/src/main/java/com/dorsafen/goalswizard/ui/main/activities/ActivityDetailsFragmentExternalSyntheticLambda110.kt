/*
 * Forwards clicks, with the held fragment and the clicked view, to onButtonClicked; nothing else
 * happens here.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentExternalSyntheticLambda110(val fragment: ActivityDetailsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityDetailsFragment.onButtonClicked(fragment, view)
    }
}
