/*
 * A view click listener bound to a fragment that passes the clicked view to GoalsFragment's
 * `lambda$onViewClicked$29`.
 */
package com.dorsafen.goalswizard.ui.main.goals

import android.view.View

class GoalsFragmentExternalSyntheticLambda29(
    @JvmField val fragment: GoalsFragment
) : View.OnClickListener {

    override fun onClick(view: View?) { // android.view.View.OnClickListener
        GoalsFragment.`lambda$onViewClicked$29`(fragment, view)
    }
}
