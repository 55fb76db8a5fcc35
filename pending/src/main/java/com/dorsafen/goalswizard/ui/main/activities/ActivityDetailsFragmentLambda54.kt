/*
 * Forwards each click, with the clicked View, to the fragment's onViewClick54; nothing is
 * returned.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View

class ActivityDetailsFragmentLambda54 (val fragment: ActivityDetailsFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.onViewClick54(view)
    }
}
