/*
 * Forwards each click, with the clicked View, to the fragment's onViewClick4; nothing is returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda4 (val fragment: ActivityDetailsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onViewClick4(view)
    }
}
