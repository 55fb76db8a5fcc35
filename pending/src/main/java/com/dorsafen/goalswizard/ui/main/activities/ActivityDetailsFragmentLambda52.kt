/*
 * Forwards each click, with the clicked View, to the fragment's onViewClick52; nothing is
 * returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda52 (val fragment: ActivityDetailsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onViewClick52(view)
    }
}
