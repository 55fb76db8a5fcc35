/*
 * Routes clicks to onLayoutClick, passing the ConstraintLayout and fragment given at construction
 * ahead of the clicked view.
 */
package com.dorsafen.goalswizard.ui.main.activities

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout

class ActivityDetailsFragmentExternalSyntheticLambda106(
    val layout: ConstraintLayout,
    val fragment: ActivityDetailsFragment
) : View.OnClickListener {

    override fun onClick(view: View) {
        ActivityDetailsFragment.onLayoutClick(layout, fragment, view)
    }
}
