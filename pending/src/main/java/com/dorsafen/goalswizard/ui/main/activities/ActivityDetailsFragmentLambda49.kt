/*
 * Forwards each click, with the clicked View, to the fragment's onViewClick49; nothing is
 * returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda49 (val fragment: ActivityDetailsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onViewClick49(view)
    }
}
