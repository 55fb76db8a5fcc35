/*
 * A view click listener that passes the fragment and the clicked, possibly null, view to
 * lambda$setDailyCompletionHints$4.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda32(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setDailyCompletionHints$4`(this.fragment, view)
    }
}
