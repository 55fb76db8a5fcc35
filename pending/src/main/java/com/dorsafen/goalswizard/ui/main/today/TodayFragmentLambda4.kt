/*
 * A view click listener that hands the fragment and the clicked, possibly null, view to
 * lambda$setDailyRelatedButtons$14.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda4(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setDailyRelatedButtons$14`(this.fragment, view)
    }
}
