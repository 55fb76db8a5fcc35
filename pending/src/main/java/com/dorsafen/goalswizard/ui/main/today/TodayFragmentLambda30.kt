/*
 * A view click listener: each click hands the fragment and the clicked, possibly null, view to
 * lambda$setDailyRelatedButtons$34.
 */
package com.dorsafen.goalswizard.ui.main.today

import android.view.View

class TodayFragmentLambda30(
        val fragment: TodayFragment)
    : android.view.View.OnClickListener {
    override fun onClick(view: View?) {
        TodayFragment.`lambda$setDailyRelatedButtons$34`(this.fragment, view)
    }
}
